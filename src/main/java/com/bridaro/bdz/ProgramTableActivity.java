/*
 * Shows a station's live arrivals or departures board and shows an ad when the user leaves.
 * onCreate reads the station name from shared preferences, maps it to its Latin form and calls
 * refreshFeed. refreshFeed loads the live page in a WebView and, once the expected page finishes,
 * pulls out its HTML through JavaScript. That HTML goes through webViewCode to Loader and then to
 * LoaderFirewall, which sends it with the city to UtilsHandler, splits the pipe-separated reply
 * into ElementTable rows and gives them to the list adapter on the UI thread. The arrival and
 * departure buttons change the type field and rerun the same chain, and tapping a row stores its
 * train number and opens ProgramTrainActivity.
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
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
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

public class ProgramTableActivity extends AppCompatActivity {
    /**
     * Overlay card for the banner; it starts GONE and becomes VISIBLE in displayBanner, and its
     * visibility tells the back handler whether the banner has already been shown.
     */
    RelativeLayout card_blur;
    String notFound, noTrains;
    /**
     * Message toasted when a load yields no rows; LoaderFirewall sets it to noTrains on an error
     * reply or notFound on an empty one.
     */
    String status = "";
    /**
     * Page text passed from Loader to LoaderFirewall, then overwritten with the reply that gets
     * parsed.
     */
    String site = "";
    Loader loadingTask;
    ListView lv_items;
    /**
     * Rows shown by the list; replaced by a fresh list on each recognised page and filled on
     * LoaderFirewall's background thread before onPostExecute gives it to a new adapter.
     */
    List<ElementTable> elements = new ArrayList<>();
    List<String> train, late, place, time, destination;
    CustomListViewAdapterTable adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    String city, cityTitle;
    Button b_arrivals, b_departures;
    /**
     * Last path segment of the page URL, either arrivals or departures.
     */
    String type = "arrivals";
    WebView webView;
    /**
     * Decoded HTML of the last recognised page, handed to Loader.
     */
    String webViewCode = "";

    private InterstitialAd mInterstitialAd;
    /**
     * Set only by the banner's listener; on back or Up it decides between the banner card and the
     * interstitial path.
     */
    boolean bannerLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_table);

        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // With a loaded banner, the first back press shows the card and a second one, with
                // the card visible, closes the screen; without one, displayInterstitial shows the
                // interstitial if it has loaded and closes the screen either way.
                if (bannerLoaded)
                    if (card_blur.getVisibility() == View.VISIBLE)
                        finish();
                    else displayBanner();
                else displayInterstitial();
            }
        });

        // From Android 10 the content draws behind transparent system bars, so the listener below
        // pads it by the insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // In light mode the navigation bar icons are made dark so they stay visible on the
            // transparent bar.
            if (currentNightMode == Configuration.UI_MODE_NIGHT_NO) {
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            // The top inset pads the root, the bottom inset pads the list so its last rows scroll
            // clear of the navigation bar, and the side insets become margins; the insets are
            // consumed so child views do not apply them again. lv_items is assigned further down,
            // before insets are dispatched to the attached view.
            getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
                RelativeLayout root = findViewById(R.id.activity_main);
                root.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                lv_items.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root.getLayoutParams();
                params.setMargins(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);
                root.setLayoutParams(params);
                return insets.consumeSystemWindowInsets();
            });
        }

        card_blur = findViewById(R.id.card_blur);
        card_blur.setVisibility(View.GONE);

        // The counter goes up once per opening of this screen.
        SharedPreferences sp = getSharedPreferences("PREFS", MODE_PRIVATE);
        int startCount = sp.getInt("adStart", 0) + 1;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("adStart", startCount);
        editor.apply();

        // The stored count starts at 0, so the first opening stores 1; of counts 4, 5 and 6 only 5
        // loads the interstitial. On every other opening mInterstitialAd stays null, so
        // displayInterstitial just closes the screen.
        if (startCount % 5 == 0)
            loadInterstitial(getString(R.string.interstitialId));
        else loadBanner();

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView mTitle = toolbar.findViewById(R.id.my_toolbar_title);
        mTitle.setText(getSupportActionBar().getTitle());
        // The toolbar's own title is cleared so only the custom title view shows text.
        getSupportActionBar().setTitle(null);

        city = getSharedPreferences("PREFS", MODE_PRIVATE).getString("city_name", "");
        cityTitle = city;
        // The title is the first three letters of the stored name in upper case, so the stored
        // name needs at least three characters or substring throws; the full name is kept in
        // cityTitle.
        mTitle.setText(city.substring(0, 3).toUpperCase());
        // From here city holds the Latin form used in the page URL and sent by LoaderFirewall.
        city = convertDestination(city);

        b_arrivals = findViewById(R.id.b_arrivals);
        b_departures = findViewById(R.id.b_departures);

        webView = findViewById(R.id.webView);

        lv_items = findViewById(R.id.lv_items);
        lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                SharedPreferences.Editor ed = getSharedPreferences("PREFS", MODE_PRIVATE).edit();
                // The stored number is the row's train text after its first space, trimmed, so "IC
                // 8611" stores "8611"; the text must contain a space, since indexOf would give -1
                // and substring would throw.
                ed.putString("train_number", elements.get(position).getTrain().substring(elements.get(position).getTrain().indexOf(" ")).trim());
                ed.apply();
                Intent intent = new Intent(getApplicationContext(), ProgramTrainActivity.class);
                startActivity(intent);
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    public void onRefresh() {
                        refreshFeed();
                    }
                }
        );
        // Read before the first refreshFeed because LoaderFirewall uses them on its background
        // thread.
        noTrains = getString(R.string.text_notrains);
        notFound = getString(R.string.text_notfound);
        refreshFeed();

        // Arrivals is the starting type, so its button starts highlighted and departures dimmed.
        b_arrivals.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextWhite));
        b_departures.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDisabled));
        b_arrivals.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        b_arrivals.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextWhite));
                        b_departures.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDisabled));
                        // The list is emptied and a fresh adapter is set at once, so the old board
                        // does not stay on screen while the other type loads.
                        elements.clear();
                        adapter = new CustomListViewAdapterTable(ProgramTableActivity.this, R.layout.element_table, elements);
                        lv_items.setAdapter(adapter);
                        type = "arrivals";
                        refreshFeed();
                    }
                }
        );
        b_departures.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        b_arrivals.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDisabled));
                        b_departures.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextWhite));
                        // Same reset as for arrivals, then the type changes to departures.
                        elements.clear();
                        adapter = new CustomListViewAdapterTable(ProgramTableActivity.this, R.layout.element_table, elements);
                        lv_items.setAdapter(adapter);
                        type = "departures";
                        refreshFeed();
                    }
                }
        );
    }

    /**
     * Both buttons stay disabled until a finished page re-enables them, so the type cannot switch
     * mid-load.
     */
    public void refreshFeed() {
        b_arrivals.setEnabled(false);
        b_departures.setEnabled(false);
        swipeRefreshLayout.setRefreshing(true);
        // JavaScript must be enabled for evaluateJavascript to return the page's HTML.
        webView.getSettings().setJavaScriptEnabled(true);
        // The path is the Latin city name followed by the type, so the two boards differ only in
        // the last segment.
        webView.loadUrl("https://live.bdz.bg/bg/" + city + "/" + type);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The HTML is URI-encoded in JavaScript, so it comes back as one JSON string with
                // no raw quotes, backslashes or line breaks to unescape.
                webView.evaluateJavascript(
                        "encodeURI(document.getElementsByTagName('html')[0].innerHTML)",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.d("WEBVIEWRAW", s);
                                // This callback runs after every page finish. Only a page
                                // containing this image URL starts parsing.
                                if (s.contains("https://s.bdz.bg/2020/images/share-live.jpg")) {
                                    try {
                                        swipeRefreshLayout.setRefreshing(false);
                                        // evaluateJavascript hands back the JS result
                                        // JSON-encoded, so the decoded text still carries the
                                        // surrounding quotes. encodeURI leaves '+' as it is, so it
                                        // is escaped before URLDecoder would turn it into a space.
                                        webViewCode = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
                                        Log.d("WEBVIEW", webViewCode);
                                        // These are fresh lists each time; the adapter on screen
                                        // keeps the previous list until LoaderFirewall sets a new
                                        // adapter.
                                        elements = new ArrayList<>();
                                        train = new ArrayList<>();
                                        destination = new ArrayList<>();
                                        place = new ArrayList<>();
                                        time = new ArrayList<>();
                                        late = new ArrayList<>();
                                        // A new Loader is made for each load because an AsyncTask
                                        // instance can be executed only once.
                                        loadingTask = new Loader();
                                        loadingTask.execute();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                        Toast.makeText(ProgramTableActivity.this, R.string.text_notrains, Toast.LENGTH_SHORT).show();
                                        b_arrivals.setEnabled(true);
                                        b_departures.setEnabled(true);
                                    }
                                } else {
                                    // Any other page, such as an error page, ends the wait.
                                    swipeRefreshLayout.setRefreshing(false);
                                    b_arrivals.setEnabled(true);
                                    b_departures.setEnabled(true);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Looks up the name in the cities array, ignoring case, and returns the entry at the same
     * index of cities_latin; with several matches the last one wins. An unmatched name, or a match
     * whose Latin entry is empty, comes back unchanged, and cities_latin must be at least as long
     * as cities.
     */
    public String convertDestination(String s) {
        String[] destinations = getResources().getStringArray(R.array.cities);
        String[] destinationsLatin = getResources().getStringArray(R.array.cities_latin);
        String latin = "";
        for (int i = 0; i < destinations.length; i++)
            if (s.toUpperCase().equals(destinations[i].toUpperCase()))
                latin = destinationsLatin[i];
        if (!latin.equals(""))
            s = latin;
        return s;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts like back, except that with a loaded banner it only shows the card and never
        // closes the screen itself; the card's continue button or a back press does that.
        if (item.getItemId() == android.R.id.home) {
            if (bannerLoaded)
                displayBanner();
            else displayInterstitial();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    public void loadInterstitial(String adId) {
        // The ad is kept only once it has loaded; a back press before then finds it null and just
        // closes the screen.
        InterstitialAd.load(this, adId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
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
            // show is called and the screen finishes right away, without waiting for the ad to be
            // dismissed.
            mInterstitialAd.show(this);
            finish();
        } else finish();
    }

    private void loadBanner() {
        AdView adView = findViewById(R.id.adView);
        // The ad loads while the card stays hidden, and bannerLoaded changes only through this
        // listener.
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {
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
        // Once the card is showing, this button closes the screen, as a further back press also
        // does.
        Button b_ads_continue = findViewById(R.id.b_ads_continue);
        b_ads_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void displayBanner() {
        if (bannerLoaded)
            card_blur.setVisibility(View.VISIBLE);
        else finish();
    }

    /**
     * Copies webViewCode into site off the UI thread, then starts LoaderFirewall from the UI
     * thread, so site is set before the second task reads it; the urls argument is ignored.
     */
    class Loader extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... urls) {
            site = webViewCode;
            Log.d("content", site);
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

    /**
     * Sends the page text and city to UtilsHandler, parses the reply into rows on a background
     * thread, and in onPostExecute shows them or a toast.
     */
    class LoaderFirewall extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... urls) {
            UtilsHandler utilsHandler = new UtilsHandler(getApplicationContext());
            // The reply replaces site; its lines are separated by <br> and its fields by pipes,
            // and a reply containing ERROR or only whitespace yields no rows.
            site = utilsHandler.getSiteStringFullTableFirewall("https://scraper.example/BDZ/scraper_table_firewall.php", city, "arrivals", site);
            Log.d("content", site);
            site = site.replace("<br>", "\n");
            site = site.replace("&nbsp;", " ");
            // status is set only on these two outcomes; a reply whose lines are all skipped leaves
            // it as it was.
            if (site.contains("ERROR"))
                status = noTrains;
            else {
                if (site.trim().equals(""))
                    status = notFound;
                else {
                    String[] lines = site.split("\n");
                    String[] pieces;
                    String trainTime;
                    for (String line : lines) {
                        pieces = line.split("\\|");
                        List<String> list = new ArrayList<>();
                        for (String str : pieces) {
                            if (!str.trim().equals(""))
                                list.add(str.trim());
                        }
                        // toArray into an array at least as long as the list fills it from the
                        // start, sets the slot after the last kept piece to null and leaves later
                        // slots holding their raw untrimmed pieces. That null is why pieces[3] and
                        // pieces[4] are checked below. A line with fewer than five pipe-separated
                        // pieces, or fewer than three non-blank ones, is no train and is skipped.
                        if (list.size() < 3 || pieces.length < 5) continue;
                        // For instance "a||b|c|d" splits into five pieces, four of them non-blank;
                        // toArray writes a, b, c and d into slots 0 to 3 and null into slot 4, so
                        // the delay below becomes blank.
                        pieces = list.toArray(pieces);
                        trainTime = pieces[0].trim();
                        // Only the part before the first space is kept as the time.
                        if (trainTime.contains(" "))
                            trainTime = trainTime.substring(0, trainTime.indexOf(" "));
                        // The track defaults to the bus word, which a bus-transfer field keeps; a
                        // null field gives a blank, and any other field loses its track and delay
                        // labels and everything from the minutes unit on, so "Коловоз 3" ends as
                        // "3" after trimming.
                        String track = "автобус";
                        if (pieces[3] != null)
                            if (!pieces[3].contains("Трансбордиране с автобус")) {
                                track = pieces[3].trim().replace("Коловоз", "").replace("Закъснение", "");
                                if (track.contains("мин."))
                                    track = track.substring(0, track.indexOf("мин."));
                                track = track.replace("мин.", "");
                            } else track = "автобус";
                        else track = " ";
                        // The delay field goes through the same steps, so "Закъснение 5 мин."
                        // becomes " 5 " and then "5" after the trim in the constructor call.
                        String delay = "автобус";
                        if (pieces[4] != null)
                            if (!pieces[4].contains("Трансбордиране с автобус")) {
                                delay = pieces[4].trim().replace("Коловоз", "").replace("Закъснение", "");
                                if (delay.contains("мин."))
                                    delay = delay.substring(0, delay.indexOf("мин."));
                                delay = delay.replace("мин.", "");
                            } else delay = "автобус";
                        else delay = " ";
                        // ElementTable gets the third field, then the second, then the time, track
                        // and delay, in that order.
                        elements.add(new ElementTable(pieces[2], pieces[1], trainTime, track.trim(), delay.trim()));
                    }
                }
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(true);
        }

        /**
         * Runs on the UI thread, so the rows built in the background are given to a new adapter
         * here; with no rows the old adapter stays and status is toasted. Both buttons are
         * re-enabled either way, which ends the lock set in refreshFeed.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            swipeRefreshLayout.setRefreshing(false);
            if (elements.size() > 0) {
                adapter = new CustomListViewAdapterTable(ProgramTableActivity.this, R.layout.element_table, elements);
                lv_items.setAdapter(adapter);

                b_arrivals.setEnabled(true);
                b_departures.setEnabled(true);
            } else {
                Toast.makeText(ProgramTableActivity.this, status, Toast.LENGTH_SHORT).show();
                b_arrivals.setEnabled(true);
                b_departures.setEnabled(true);
            }
        }
    }
}
