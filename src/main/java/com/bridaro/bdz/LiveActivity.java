/*
 * Shows live update messages taken from a web page, with a search filter and ads shown on the way
 * out. The page loads in a WebView with JavaScript enabled. When it finishes, its HTML is read
 * back, decoded into webViewCode and passed through two chained AsyncTasks, which hand it to
 * UtilsHandler with a scraper URL and split the reply into ElementLive rows. Each launch
 * increments a stored counter that picks either an interstitial (every fifth launch) or a banner.
 * The back and up actions use whichever ad was chosen before finishing.
 */
package com.bridaro.bdz;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class LiveActivity extends AppCompatActivity {

    CustomListViewAdapterLive adapter;
    List<ElementLive> elements;
    ListView lv_items;
    /**
     * Shared by Loader and LoaderFirewall: it first holds the page HTML and is then overwritten
     * with the scraper's reply.
     */
    String site = "";
    /**
     * status holds the toast text for an empty result; LoaderFirewall sets it to noTrains or
     * notFound.
     */
    String noTrains, notFound, status;

    /**
     * Overlay that shows the banner; whether it is visible decides if the next back press finishes
     * the activity.
     */
    RelativeLayout card_blur;
    /**
     * Only the banner listener sets this, so it stays false on interstitial launches and when the
     * banner fails to load.
     */
    boolean bannerLoaded = false;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Decoded page HTML from the last load that matched the share image check; Loader reads it.
     */
    String webViewCode = "";

    /**
     * Null until an interstitial loads, and null again after a failed load; displayInterstitial
     * checks it before showing.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // With a loaded banner, leaving takes two back presses: the first shows the
                // overlay and the second finishes. Without a banner, the interstitial path shows
                // an ad if one has loaded and finishes in either case.
                if (bannerLoaded) {
                    if (card_blur.getVisibility() == View.VISIBLE) {
                        finish();
                    } else {
                        displayBanner();
                    }
                } else {
                    displayInterstitial();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(callback);

        // On Android 10 and later the content is drawn edge to edge behind a transparent
        // navigation bar, and the insets listener below adds the bar sizes back as padding and
        // margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            // In light mode the navigation bar icons are switched to dark; night mode and an
            // undefined mode keep the default.
            switch (getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    break;
            }

            getWindow().getDecorView()
                    .setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                            RelativeLayout li = findViewById(R.id.activity_main);
                            // The top inset pads the root below the status bar and the bottom
                            // inset pads the list so its last rows can scroll above the navigation
                            // bar. Side insets become margins, and the insets are then consumed so
                            // no child applies them again.
                            li.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                            lv_items.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());
                            FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) li.getLayoutParams();
                            mlp.setMargins(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);
                            li.setLayoutParams(mlp);
                            return insets.consumeSystemWindowInsets();
                        }
                    });
        }


        card_blur = findViewById(R.id.card_blur);
        card_blur.setVisibility(View.GONE);

        SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        // Launch counter kept across runs. Example: a stored 4 becomes 5, and 5 % 5 == 0, so this
        // launch loads an interstitial; the values 1 to 4 and 6 to 9 load the banner instead.
        int adStart = prefs.getInt("adStart", 0);
        adStart += 1;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("adStart", adStart);
        edit.apply();

        if (adStart % 5 == 0) {
            loadInterstitial(getString(R.string.interstitialId));
        } else {
            loadBanner();
        }

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's up arrow arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView toolbarTitle = toolbar.findViewById(R.id.my_toolbar_title);
        // The title is copied into the custom toolbar text view and cleared from the action bar so
        // it is not drawn twice.
        toolbarTitle.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setTitle(null);

        noTrains = getString(R.string.text_notrains);
        notFound = getString(R.string.text_notfound);
        lv_items = findViewById(R.id.lv_items);
        // empty until the page has loaded, so searching early finds nothing
        elements = new ArrayList<>();

        swipeRefreshLayout = findViewById(R.id.swipeRefresh);

        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFeed();
            }
        });

        refreshFeed();
    }

    public void refreshFeed() {
        // The spinner is turned off again when the page callback or LoaderFirewall finishes.
        swipeRefreshLayout.setRefreshing(true);
        final WebView webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // JavaScript is enabled so that evaluateJavascript can read the page's HTML once loading
        // finishes.
        webView.loadUrl("https://www.bdz.bg/bg/live-updates");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // encodeURI escapes the HTML into one string before it crosses to Java; the
                // callback receives it as a JavaScript value, which is URL-decoded below.
                webView.evaluateJavascript("encodeURI(document.getElementsByTagName('html')[0].innerHTML)", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.d("WEBVIEWRAW", value);
                        // Only a page that contains this share image URL counts as loaded; any
                        // other page, such as an error page, only stops the spinner.
                        if (value.contains("https://s.bdz.bg/2020/images/share-www.jpg")) {
                            try {
                                swipeRefreshLayout.setRefreshing(false);
                                // encodeURI leaves '+' unescaped, but URLDecoder turns '+' into a
                                // space, so every '+' is escaped first. Example: "a+b" becomes
                                // "a%2Bb" and decodes back to "a+b" instead of "a b".
                                webViewCode = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
                                Log.d("WEBVIEW", webViewCode);

                                // A new list for each load, so a refresh does not append to the
                                // previous rows.
                                elements = new ArrayList<>();
                                new Loader().execute();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                Toast.makeText(LiveActivity.this, R.string.text_notrains, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.item_search);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Case-insensitive substring match over the full list, so an empty query matches
                // every entry and restores the whole list. A new adapter is set on every
                // keystroke, and elements itself is never changed here.
                List<ElementLive> filteredValues = new ArrayList<>();
                for (ElementLive value : elements) {
                    if (value.getInfo().toLowerCase().contains(newText.toLowerCase())) {
                        filteredValues.add(value);
                    }
                }

                adapter = new CustomListViewAdapterLive(LiveActivity.this, R.layout.element_live, filteredValues);
                lv_items.setAdapter(adapter);
                return true;
            }
        });


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up with a loaded banner shows the overlay and keeps the activity open; otherwise the
            // interstitial path finishes it.
            case android.R.id.home:
                if (bannerLoaded) {
                    displayBanner();
                } else {
                    displayInterstitial();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * First step of the chain: it copies webViewCode into site off the main thread, and its
     * onPostExecute starts LoaderFirewall, so the two tasks never overlap.
     */
    class Loader extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... urls) {
            site = webViewCode;
            Log.d("content", site);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            new LoaderFirewall().execute();
        }
    }

    class LoaderFirewall extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... urls) {
            //getSiteStringFirewall
            UtilsHandler str = new UtilsHandler(getApplicationContext());
            // getSiteStringFirewall receives the scraper URL and the page HTML, and the string it
            // returns replaces site; the parsing below reads that string as rows separated by '|'.
            site = str.getSiteStringFirewall("https://scraper.example/BDZ/scraper_live_firewall.php", site);

            Log.d("content", site);
            // A reply that contains ERROR anywhere, or a blank reply, adds no rows and only
            // chooses the message shown later.
            if (site.contains("ERROR")) {
                status = noTrains;
            } else {
                if (site.trim().equals("")) {
                    status = notFound;
                } else {
                    // Rows are split on '|', stripped of "<br>" and trimmed, and blank rows are
                    // dropped. Example: "A<br>| |B" yields "A" and "B".
                    String rows[] = site.split("\\|");
                    for (String row : rows) {
                        String info = row.replace("<br>", "");

                        if (!info.trim().equals("")) {
                            elements.add(new ElementLive(info.trim()));
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            swipeRefreshLayout.setRefreshing(false);

            // The adapter is bound to the full list so a later search filters what was loaded; the
            // status toast appears only when no row was added.
            adapter = new CustomListViewAdapterLive(LiveActivity.this, R.layout.element_live, elements);
            lv_items.setAdapter(adapter);
            if (elements.size() == 0) {
                Toast.makeText(LiveActivity.this, status, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ADS Stuff
    public void loadInterstitial(String id) {
        // ads
        AdRequest adRequest = new AdRequest.Builder().build();

        // Loading is asynchronous, so a back press before it completes finds mInterstitialAd null
        // and simply finishes.
        InterstitialAd.load(this, id, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    public void displayInterstitial() {
        if (mInterstitialAd != null) {
            // The activity finishes whether or not an ad was shown.
            mInterstitialAd.show(this);
            finish();
        } else {
            finish();
        }
    }

    private void loadBanner() {
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // bannerLoaded becomes true only when onAdLoaded fires; until then back and up go through
        // the interstitial path.
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerLoaded = true;
                Log.d("ADS", "Ad Loaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                bannerLoaded = false;
                Log.d("ADS", "Ad Failed");
            }
        });

        // Once the overlay is showing, its continue button closes the activity.
        Button b_ok = findViewById(R.id.b_ads_continue);
        b_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void displayBanner() {
        // This only reveals the overlay; finishing is left to a second back press or the continue
        // button.
        if (bannerLoaded) {
            card_blur.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }
}
