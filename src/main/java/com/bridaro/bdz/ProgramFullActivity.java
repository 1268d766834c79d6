/*
 * Shows every train connection between two stations on a date stored in shared preferences, and
 * puts an ad in front of leaving the screen. onCreate reads the stations and date, maps the
 * station names to their Latin-script forms and calls refreshFeed. refreshFeed loads the timetable
 * page in a WebView, captures its HTML, and then runs Loader followed by LoaderFirewall.
 * LoaderFirewall passes the page through UtilsHandler, splits it into rows of "|"-separated cells
 * and fills the shared elements list, which the list adapter then shows. Every fifth opening of
 * the screen loads an interstitial instead of a banner, and back and up show whichever ad was
 * loaded before finishing.
 */
package com.bridaro.bdz;

import android.content.Intent;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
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

public class ProgramFullActivity extends AppCompatActivity {

    CustomListViewAdapterFull adapter;
    ListView lv_items;
    RelativeLayout card_blur;

    /**
     * Toast text used when parsing yields no elements: noTrains when the result contains "ERROR",
     * notFound when it is blank.
     */
    String status;
    String noTrains;
    String notFound;

    /**
     * Page text handed from Loader to LoaderFirewall; both tasks overwrite it on background
     * threads.
     */
    String site = "";
    /**
     * Recreated in the WebView callback before each parse and filled by LoaderFirewall, so it must
     * be reset before Loader starts or rows from an earlier load would remain.
     */
    List<ElementProgramFull> elements;

    /**
     * from and to become Latin-script names used in the page URL and the request; fromTitle and
     * toTitle keep the stored names for the toolbar.
     */
    String from;
    String to;
    String fromTitle;
    String toTitle;
    String date;
    String link;

    TextView toolbar_title;

    String webViewCode = "";

    SwipeRefreshLayout swipeRefreshLayout;

    private InterstitialAd mInterstitialAd;
    /**
     * Set only by the banner listener; decides whether leaving shows the banner overlay or goes
     * through the interstitial path.
     */
    boolean bannerLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_full);

        // With a banner loaded, the first press shows the overlay card and a press while it is
        // visible finishes. Without a banner, displayInterstitial finishes at once, whether or not
        // an ad was shown.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (bannerLoaded) {
                    if (card_blur.getVisibility() == View.VISIBLE)
                        finish();
                    else displayBanner();
                } else displayInterstitial();
            }
        });

        // On Android 10 and later the window draws behind the system bars, so the insets listener
        // below must pad the content back out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // In light mode use dark navigation bar icons
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {

                    // Top inset pads the main layout, bottom inset pads the list so its last row
                    // clears the navigation bar, and side insets become margins; consuming the
                    // insets keeps child views from applying them again.
                    RelativeLayout layout_main = findViewById(R.id.activity_main);
                    layout_main.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                    lv_items.setPadding(0,0,0,insets.getSystemWindowInsetBottom());

                    FrameLayout.LayoutParams mlp =
                            (FrameLayout.LayoutParams) layout_main.getLayoutParams();

                    mlp.setMargins(insets.getSystemWindowInsetLeft(), 0,
                            insets.getSystemWindowInsetRight(), 0);

                    layout_main.setLayoutParams(mlp);

                    return insets.consumeSystemWindowInsets();
                }
            });
        }

        card_blur = findViewById(R.id.card_blur);
        card_blur.setVisibility(View.GONE);

        // Launch counter persisted across openings, for example 4 becomes 5 and 5 % 5 == 0 picks
        // the interstitial, while 6 picks the banner. On interstitial launches loadBanner never
        // runs, so bannerLoaded stays false.
        SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        int adStart = prefs.getInt("adStart", 0);
        adStart++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("adStart", adStart);
        editor.apply();
        if (adStart % 5 == 0) loadInterstitial(getString(R.string.interstitialId));
        else loadBanner();

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar_title = toolbar.findViewById(R.id.my_toolbar_title);
        toolbar_title.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setTitle(null);

        noTrains = getString(R.string.text_notrains);
        notFound = getString(R.string.text_notfound);

        from = prefs.getString("city_from", "");
        to = prefs.getString("city_to", "");
        fromTitle = from;
        toTitle = to;
        // Each name must be at least three characters or substring throws; for example "Sofia" and
        // "Plovdiv" give "SOF - PLO".
        toolbar_title.setText(fromTitle.substring(0,3).toUpperCase() + " - " + toTitle.substring(0,3).toUpperCase());
        date = prefs.getString("selected_date","");

        link = "https://transit-data.example/BDZ/scraper_destination_firewall.php";
        Log.d("website", link);
        // Conversion runs after the titles are copied, so the toolbar keeps the stored names while
        // requests use the Latin ones.
        from = convertDestination(from);
        to = convertDestination(to);

        lv_items = findViewById(R.id.lv_items);
        // Every row opens the same SearchNumbersActivity; the clicked position is not passed on.
        lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long rowid) {
                Intent i = new Intent(getApplicationContext(), SearchNumbersActivity.class);
                startActivity(i);

            }
        });

        // Lookup the swipe container view
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFeed();
            }
        });

        refreshFeed();

    }

    /**
     * Reloads the timetable page for the current from, to and date, and parses it once the page is
     * read. A result is accepted only when the page HTML holds the teaser image URL (the timetable
     * page) or "Not%20Found". Any other finished load, such as an error page, stops the refresh
     * indicator and parses nothing.
     */
    public void refreshFeed() {

        swipeRefreshLayout.setRefreshing(true);

        // A new WebViewClient is installed on each call, so only the latest client's
        // onPageFinished handles the page.
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://razpisanie.bdz.bg/bg/" + from + "/" + to + "/" + date);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) { // Read the page HTML once loading has finished
                super.onPageFinished(view, url);
                // encodeURI turns the HTML into a plain ASCII string so it survives the
                // JavaScript-to-Java callback, and the marker checks below match encoded text such
                // as "Not%20Found".
                webView.evaluateJavascript("encodeURI(document.getElementsByTagName('html')[0].innerHTML)", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String html) {
                        Log.d("WEBVIEWRAW", html);
                        if (html.contains("https://s.bdz.bg/2020/images/teasers/teaser1.jpg")) {
                            try {
                                swipeRefreshLayout.setRefreshing(false);
                                // encodeURI leaves "+" unescaped, and URLDecoder would turn it
                                // into a space, so literal pluses are escaped first to keep them.
                                webViewCode = URLDecoder.decode(html.replace("+", "%2B"), "UTF-8");
                                Log.d("WEBVIEW", webViewCode);
                                // Fresh list for this parse; LoaderFirewall appends to it.
                                elements = new ArrayList<>();

                                new Loader().execute();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                Toast.makeText(ProgramFullActivity.this, R.string.text_notrains, Toast.LENGTH_SHORT).show();
                            }
                        } else if (html.contains("Not%20Found")) {
                            swipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(ProgramFullActivity.this, R.string.text_notfound, Toast.LENGTH_SHORT).show();
                        } else swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    /**
     * Case-insensitive search of the cities array that returns the entry at the same index in
     * cities_latin, so both arrays must be parallel. If several entries match, the last one wins,
     * and a name with no match is returned unchanged.
     */
    public String convertDestination(String destination) {
        String[] cities;
        String[] citiesLatin;
        String latin="";
        cities = getResources().getStringArray(R.array.cities);
        citiesLatin = getResources().getStringArray(R.array.cities_latin);
        for (int j=0; j<cities.length; j++) {
            if (destination.toUpperCase().equals(cities[j].toUpperCase())) latin = citiesLatin[j];
        }
        if (!latin.equals(""))
            return latin;
        else return destination;
    }

    /**
     * Names over 8 characters are cut to 8 even if they contain a space, and shorter names are cut
     * at the first space. For example "Gorna Oryahovitsa" becomes "Gorna Or" and "Sofia N" becomes
     * "Sofia".
     */
    public String stripToSpace (String destination) {
        if (destination.length() > 8) {
            return destination.substring(0, 8);
        }
        else if (destination.contains(" ")) {
            return destination.substring(0, destination.indexOf(" "));
        }
        return destination;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (item.getItemId() == android.R.id.home) {
            // Up uses the same ad choice as back but returns true, so the default up navigation
            // does not also run.
            if (bannerLoaded) displayBanner();
            else displayInterstitial();
            return true;
        } else if (item.getItemId() == R.id.item_change) {
            // Swaps both the Latin names used for requests and the display titles, then reloads;
            // the swap is not written back to preferences.
            String buffer;
            buffer = from;
            from = to;
            to = buffer;
            buffer = fromTitle;
            fromTitle = toTitle;
            toTitle = buffer;
            toolbar_title.setText(fromTitle.substring(0,3).toUpperCase() + " - " + toTitle.substring(0,3).toUpperCase());
            Log.d("website", link);
            refreshFeed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loading is asynchronous, so mInterstitialAd stays null until onAdLoaded runs; if the user
     * leaves sooner, displayInterstitial simply finishes.
     */
    public void loadInterstitial(String interstitialId) {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, interstitialId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    public void displayInterstitial() {
        if (mInterstitialAd != null) {
            // The ad is shown and the activity finishes right away, so the ad appears over
            // whatever screen lies beneath.
            mInterstitialAd.show(ProgramFullActivity.this);
            finish();
        } else finish();
    }

    /**
     * The ad request is sent before the listener is attached. The overlay's continue button is the
     * other way out once the card is visible.
     */
    private void loadBanner() {
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerLoaded = true;
                Log.d("ADS", "Ad Loaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                bannerLoaded = false;
                Log.d("ADS", "Ad Failed");
            }
        });

        Button b_continue = findViewById(R.id.b_ads_continue);
        b_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Shows the full-screen card holding the banner and its continue button; without a loaded
     * banner, it just finishes.
     */
    private void displayBanner() {
        if (bannerLoaded) card_blur.setVisibility(View.VISIBLE);
        else finish();
    }

    /**
     * Copies the decoded HTML into site off the main thread and starts LoaderFirewall when done.
     * onPreExecute turns the indicator back on, because the WebView callback has already turned it
     * off.
     */
    class Loader extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... args) {

            //part firewall
            site = webViewCode;
            Log.d("content", site);
            //part firewall end

            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            swipeRefreshLayout.setRefreshing(true);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            new LoaderFirewall().execute();
        }

    }

    class LoaderFirewall extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... args) {

            //part firewall
            UtilsHandler u = new UtilsHandler(getApplicationContext());
            // The returned text replaces site, and the code below reads it as rows split by line
            // breaks and "<br>", with cells split by "|" and "ERROR" marking a failed lookup.
            site = u.getSiteStringFullFirewall(link, from, to, date, site);
            Log.d("content", site);
            //part firewall end

            site = site.replace("<br>", "\n");
            site = site.replace("&nbsp;ч.", "");
            site = site.replace("Версия за печат","");
            site = site.replace("Карта","");
            site = site.replace("Купете онлайн","");
            site = site.replace("Вижте цени","");
            // "ERROR" takes priority over an empty result. A non-empty result whose rows are all
            // skipped leaves status unchanged.
            if (site.contains("ERROR")) status = noTrains;
            else if (site.trim().equals("")) status = notFound;
            else {
                String[] rows = site.split("\n");
                for (String buffer: rows) {
                    // Cells are separated by "|" and blank cells are dropped, so every index below
                    // counts only non-blank cells. A blank line or a row with fewer than the 13
                    // cells of one leg is no connection and is skipped.
                    String[] content = buffer.split("\\|");
                    List<String> templist = new ArrayList<String>();
                    for (String s : content) {
                        if (!s.trim().equals(""))
                            templist.add(s.trim());
                    }
                    if (templist.size() < 13) continue;
                    content = templist.toArray(content);
                    // The third cell holds "departure - arrival" for the whole journey, split at
                    // the first "-": "06:10 - 09:45" gives go "06:10" and arrive "09:45".
                    String go = content[2].substring(0, content[2].indexOf("-")).trim();
                    String arrive = content[2].substring(content[2].indexOf("-") + 1).trim();
                    // The fourth cell's transfer wording is stripped down to its number, and the
                    // direct-train wording becomes "0", because mid is parsed as an int for the
                    // loop below.
                    String mid = content[3].replace("прекачвания", "");
                    mid = mid.replace("прекачване","");
                    mid = mid.replace("Директен влак","0");
                    mid = mid.trim();
                    // Cells 0 and 5 go to the constructor. The first leg then uses 7 for its start
                    // station, 9 for departure, 10 for train number, 11 for end station and 12 for
                    // arrival.
                    ElementProgramFull element = new ElementProgramFull(content[0], go, arrive, mid, content[5]);
                    String from = stripToSpace(content[7]) + "\n";
                    String to = stripToSpace(content[11]) + "\n";
                    String number = content[10] + "\n";
                    String go2 = content[9] + "\n";
                    String arrive2 = content[12] + "\n";
                    // Each transfer adds a block of 4 columns after the first leg
                    for (int i=0; i<Integer.parseInt(mid); i++) {
                        int step = i + 1;
                        from = from + stripToSpace(content[step*4+7]) + "\n";
                        to = to + stripToSpace(content[step*4+11]) + "\n";
                        number = number + content[step*4+10] + "\n";
                        go2 = go2 + content[step*4+9] + "\n";
                        arrive2 = arrive2 + content[step*4+12] + "\n";
                    }
                    // Each field holds one line per leg, joined by newlines; trim drops the
                    // trailing newline.
                    element.setFrom(from.trim());
                    element.setTo(to.trim());
                    element.setNumber(number.trim());
                    element.setGo2(go2.trim());
                    element.setArrive2(arrive2.trim());
                    elements.add(element);
                }
            }

            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            swipeRefreshLayout.setRefreshing(true);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            swipeRefreshLayout.setRefreshing(false);

            // A new adapter is built on the freshly filled list after every parse, and the status
            // toast shows only when no connection was parsed.
            adapter = new CustomListViewAdapterFull(ProgramFullActivity.this, R.layout.element_full, elements);
            lv_items.setAdapter(adapter);
            if (elements.size() == 0) Toast.makeText(ProgramFullActivity.this, status, Toast.LENGTH_SHORT).show();
        }

    }

}
