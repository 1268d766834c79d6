/*
 * Shows live train positions on a map by loading the radar web page in a WebView with JavaScript
 * on and reading its HTML back through evaluateJavascript. The HTML only counts as loaded once it
 * holds the expected share-image address; it is then passed to the Loader task. Loader keeps the
 * line that holds the script assignment of trains and rewrites it into a JSON object.
 * loadAllTrains turns that object into trainItems. A non-empty list makes the map fragment request
 * the map, and onMapReady draws one labelled marker per train. The refresh item reloads the page
 * so the same path runs again, and leaving the screen goes through an interstitial or a banner
 * card chosen from a start counter.
 */
package com.bridaro.bdz;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set only in onMapReady, so it stays null until a parse has produced at least one train and
     * the map has been delivered.
     */
    GoogleMap mMap;
    ProgressDialog mProgressDialog;
    /**
     * A new Loader is made for every matching page load, because an AsyncTask instance can be
     * executed only once.
     */
    Loader loadingTask;
    /**
     * Written by Loader on its background thread, then rewritten and parsed in onPostExecute on
     * the main thread.
     */
    String json = "";
    List<MapItem> trainItems;
    /**
     * False until the first refresh; while false, onMapReady moves the camera to its fixed start
     * view.
     */
    boolean refreshed = false;

    /**
     * The decoded page HTML taken from the WebView, which is the only input the Loader reads.
     */
    String webViewCode = "";

    private InterstitialAd mInterstitialAd;
    RelativeLayout card_blur;
    /**
     * Set by the banner's listener and read when the user leaves, to pick the banner card or the
     * interstitial.
     */
    boolean bannerLoaded = false;

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_map);

        // Back press: with a banner loaded, the first press shows the card_blur overlay and a
        // press while it is visible finishes. Without a banner, displayInterstitial finishes,
        // showing the interstitial first if one is ready.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(bannerLoaded) {
                    if (card_blur.getVisibility() == View.VISIBLE) {
                        finish();
                    } else {
                        displayBanner();
                    }
                } else {
                    displayInterstitial();
                }
            } });

        // On Android 10 and later the layout is drawn edge to edge behind a transparent navigation
        // bar, so the insets listener has to pad content_frame by the top inset and set side
        // margins to keep the toolbar uncovered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            // In light mode the navigation bar icons are switched to the light-bar style so they
            // stay visible on a light background.
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    RelativeLayout toolbarContainer = findViewById(R.id.content_frame);
                    toolbarContainer.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                    FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) toolbarContainer.getLayoutParams();
                    mlp.setMargins(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);
                    toolbarContainer.setLayoutParams(mlp);
                    // Returns the insets marked as consumed once the padding and margins have been
                    // applied here.
                    return insets.consumeSystemWindowInsets();
                }
            });
        }

        card_blur = findViewById(R.id.card_blur);
        // Kept hidden until displayBanner shows it as the exit card.
        card_blur.setVisibility(View.GONE);

        // adStart counts starts of this screen in PREFS. It is incremented and saved before the
        // check, so starts 5, 10, 15 and so on load the interstitial and every other start loads
        // the banner. Example: stored 4 becomes 5, 5 % 5 == 0, and loadInterstitial runs.
        SharedPreferences sPref = getSharedPreferences("PREFS", MODE_PRIVATE);
        int adStart = sPref.getInt("adStart", 0);
        adStart++;

        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt("adStart", adStart);
        ed.apply();
        if (adStart % 5 == 0) {
            loadInterstitial(getString(R.string.interstitialId));
        } else {
            loadBanner();
        }

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The activity title is moved into the toolbar's custom title view and the action bar's
        // own title is cleared, so the title appears only once.
        TextView tb = toolbar.findViewById(R.id.my_toolbar_title);
        tb.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setTitle(null);

        // The dialog cannot be cancelled; it stays up until a page load matches, and Loader then
        // shows and dismisses it again around the parse.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.toast_loading));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        trainItems = new ArrayList<>();

        final WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://radar.bdz.bg/bg");
        // onPageFinished runs for the first load and again for each reload started by the refresh
        // item, so every reload re-reads and re-parses the page.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // encodeURI returns the whole document as one escaped string, and the callback
                // receives it as a JSON-quoted value.
                webView.evaluateJavascript("encodeURI(document.getElementsByTagName('html')[0].innerHTML)", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.d("WEBVIEWRAW", s);
                        // Any page whose HTML lacks the share-image address is ignored, leaving
                        // the dialog up and the map unchanged.
                        if (s.contains("https://s.bdz.bg/2020/images/share-radar.jpg")) {
                            try {
                                mProgressDialog.dismiss();
                                // Plus signs become %2B first because URLDecoder turns '+' into a
                                // space, while encodeURI leaves literal '+' unescaped. Without
                                // this step, plus signs in the page text would come back as
                                // spaces.
                                webViewCode = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
                                Log.d("WEBVIEW", webViewCode);

                                loadingTask = new Loader();
                                loadingTask.execute();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                Toast.makeText(MapActivity.this, R.string.text_notfound, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs after each getMapAsync, meaning after the first load and after every refresh, and
        // replaces the markers with one per entry in trainItems.
        mMap = googleMap;
        mMap.clear();
        for (int i = 0; i < trainItems.size(); i++) {
            // Coordinates stay strings in MapItem and are parsed here; a value that is not a
            // number throws NumberFormatException.
            LatLng location = new LatLng(Double.parseDouble(trainItems.get(i).getLat()),Double.parseDouble(trainItems.get(i).getLng()));
            mMap.addMarker(new MarkerOptions()
                    .position(location)
                    .snippet(getString(R.string.text_delay_map)+trainItems.get(i).getDelay())
                    .title(getString(R.string.text_train_map)+trainItems.get(i).getTrain())
                    .icon(BitmapDescriptorFactory.fromBitmap(makeTrainIcon(trainItems.get(i).getTrain())))
            );
        }
        // Only the first map load places the camera, at 42.43278, 25.64194 with zoom 6; after a
        // refresh, the user's current view is kept.
        if(!refreshed){
            LatLng location = new LatLng(42.43278,25.64194);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location,6));
        }

        // Tapping an info window stores the marker title, with the literal prefix "Влак: "
        // removed, as train_number in PREFS and then opens ProgramTrainActivity.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                SharedPreferences sPref = getSharedPreferences("PREFS", MODE_PRIVATE);
                SharedPreferences.Editor ed = sPref.edit();
                ed.putString("train_number", marker.getTitle().replace("Влак: ", ""));
                ed.apply();
                Intent intent = new Intent(getApplicationContext(), ProgramTrainActivity.class);
                startActivity(intent);
            }
        });
        // getInfoWindow returns null so the default frame is kept, and getInfoContents fills it
        // with a bold centred title above the snippet, both in black.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
            @Override
            public View getInfoContents(Marker marker) {
                LinearLayout info = new LinearLayout(getApplicationContext());
                info.setOrientation(LinearLayout.VERTICAL);
                TextView title = new TextView(getApplicationContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());
                TextView snippet = new TextView(getApplicationContext());
                snippet.setTextColor(Color.BLACK);
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);

                return info;
            }
        });
    }

    /**
     * Clears trainItems and refills it from the trains array; each element must have string fields
     * train, lat, lng and delay. A JSONException at any element stops the loop and keeps the items
     * added so far. It is only printed, so a bad first element leaves the list empty.
     */
    private void loadAllTrains(String jsonResponse) {
        trainItems.clear();
        try {
            JSONObject jsonRootObject = new JSONObject(jsonResponse);
            JSONArray jsonArray = jsonRootObject.getJSONArray("trains");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject childObject = jsonArray.getJSONObject(i);
                String train = childObject.getString("train");
                String lat = childObject.getString("lat");
                String lng = childObject.getString("lng");
                String delay = childObject.getString("delay");
                trainItems.add(new MapItem(train, lat, lng, delay));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the lines of the HTML that contain "var trains = ", joined with no separator and
     * trimmed. The result is an empty string if no line matches.
     */
    private String getLineStringWebView(String html) {
        BufferedReader bufReader;
        StringBuilder builder = new StringBuilder();
        try {
            bufReader = new BufferedReader(new StringReader(html));
            String line;
            while ((line = bufReader.readLine()) != null) {
                if (line.contains("var trains = ")) {
                    builder.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString().trim();
    }

    /**
     * Filters the HTML on a background thread, then on the main thread converts the result to
     * JSON, parses it, and either requests the map or closes the screen.
     */
    private class Loader extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            json = getLineStringWebView(webViewCode);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();
            // Turn the page's script assignment into a JSON object
            json = json.replace("var trains = [","{\"trains\":[");
            // Every ';' becomes '}', closing the object opened above; for example, var trains =
            // [{...}]; becomes {"trains":[{...}]}.
            json = json.replace(";","}");
            loadAllTrains(json);
            // An empty list, whether from no matching line or a failed parse, shows the no-trains
            // toast and closes the screen.
            if(trainItems.size() > 0) {
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                mapFragment.getMapAsync(MapActivity.this);
            } else {
                Toast.makeText(MapActivity.this, R.string.text_notrains, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Same line filter as getLineStringWebView, but it reads a URL decoded with the charset
     * charsetName. A non-200 response or an IOException gives an empty string.
     */
    private String getLineString(String my_url, String charsetName)
    {
        HttpURLConnection conn;
        StringBuilder builder=new StringBuilder();
        try
        {
            URL url = new URL(my_url);
            conn = (HttpURLConnection) url.openConnection();

            // Only an HTTP 200 response is read, line by line, in the given charset; any other
            // code leaves the builder empty.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), charsetName));
                while ((line = reader.readLine()) != null)
                {
                    if(line.contains("var trains = "))
                    {
                        builder.append(line);
                    }
                }
                conn.disconnect();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        return (builder.toString().trim());
    }

    /**
     * Renders the train number as black text on a white bubble.
     */
    public Bitmap makeTrainIcon(String trainNumber){
        IconGenerator factory=new IconGenerator(this);
        factory.setColor(Color.WHITE);
        // The text style comes from the TextAppearance_MapIcon resource, applied over the white
        // background.
        factory.setTextAppearance(R.style.TextAppearance_MapIcon);
        return factory.makeIcon(trainNumber);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button takes the same ad path as back, except that with a banner loaded it only
        // shows the card and never finishes directly.
        if(item.getItemId()==android.R.id.home){
            if(bannerLoaded) {
                displayBanner();
            } else {
                displayInterstitial();
            }
            return true;
        } else if(item.getItemId() == R.id.item_refresh){
            // Set before reloading so onMapReady keeps the camera position. The radar page is
            // loaded again, and the Loader parses it once it has finished.
            refreshed = true;
            mMap.clear();
            ((WebView) findViewById(R.id.webView)).reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads asynchronously; mInterstitialAd holds the ad once it has loaded and is null while
     * loading or after a failure, which displayInterstitial treats as no ad.
     */
    public void loadInterstitial(final String adId){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, adId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Shows the interstitial when one is ready, then finishes the activity either way.
     */
    public void displayInterstitial(){
        if(mInterstitialAd!=null)
        {
            mInterstitialAd.show(this);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Requests an ad into adView and records each load result in bannerLoaded. Also makes the
     * card's continue button finish the activity.
     */
    private void loadBanner(){
        final AdView adView = findViewById(R.id.adView);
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
        Button b_ads_continue = findViewById(R.id.b_ads_continue);
        b_ads_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * With a banner loaded, shows the card_blur overlay instead of leaving; otherwise finishes at
     * once.
     */
    private void displayBanner(){
        if(bannerLoaded){
            card_blur.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }
}
