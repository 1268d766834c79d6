/*
 * Shows the stop list of one train. It reads a train number and date from shared preferences,
 * loads the timetable page for that pair in a WebView and pulls the page's HTML out through
 * JavaScript. Once that HTML holds a marker image URL, the decoded HTML goes into webViewCode and
 * two chained AsyncTasks run: Loader copies it into site, then LoaderFirewall sends it with the
 * number to UtilsHandler and parses the reply into ElementTrain rows for the list. The fields
 * site, status, elements and webViewCode are shared by the WebView callback, both tasks and the UI
 * thread. For that reason elements is recreated before the tasks start.
 */
package com.bridaro.bdz;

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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ProgramTrainActivity extends AppCompatActivity { //NO_UCD

    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * site holds the decoded page HTML and is then replaced by the helper's reply. status holds
     * the message shown when no rows were parsed.
     */
    String site = "", status = "";

    ListView lv_items;
    CustomListViewAdapterTrain adapter;
    List<ElementTrain> elements;
    /**
     * These lists are recreated on every successful load together with elements.
     */
    List<String> city, go, arrive;
    Loader loadingTask;
    /**
     * number and date come from preferences, and link is the helper endpoint given to
     * UtilsHandler. noTrains and notFound are read once here so the background task only uses
     * plain strings.
     */
    String number, date, link, noTrains, notFound;

    /**
     * Decoded HTML of the last page that passed the marker check. Loader copies it into site.
     */
    String webViewCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_train);

		//Set edge to edge
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	        getWindow().setNavigationBarColor(Color.TRANSPARENT);
	        // The window now draws behind the system bars, so the insets listener below has to
	        // move the content clear of them by hand.
	        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			if((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
	        	// Night mode is off, so the navigation bar icons are drawn dark to stay visible
	        	// over the transparent bar.
	        	getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			}
	        getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
	           @Override
	           public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
	               //Update the padding for layout
	               LinearLayout lay_Main = findViewById(R.id.activity_main);
	               // The top inset pads the main layout so the toolbar sits below the status bar.
	               // The bottom inset goes to the list so its last rows can scroll above the
	               // navigation bar.
	               lay_Main.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
	               //Update the padding for list view
	               lv_items.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());
	               //Update the margins for right and left
	               FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) lay_Main.getLayoutParams(); 
	               // Side insets become margins, which keeps content clear of bars or cutouts in
	               // landscape. The cast assumes the layout's parent is a FrameLayout.
	               layoutParams.setMargins(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0); 
	               lay_Main.setLayoutParams(layoutParams);
	               //Return
	               return insets.consumeSystemWindowInsets();
	           }
	        });
		}
	
		//Set toolbar
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow is handled in onOptionsItemSelected, which finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//Set toolbar title
		TextView tvTitle = toolbar.findViewById(R.id.my_toolbar_title);
		tvTitle.setText(getSupportActionBar().getTitle());
		// The title is copied into the custom toolbar TextView and cleared from the action bar so
		// it is not drawn twice. It is replaced by the train number further down.
		getSupportActionBar().setTitle(null);

        noTrains = getString(R.string.text_notrains);
        notFound = getString(R.string.text_notfound);

		SharedPreferences settings = getSharedPreferences("PREFS", MODE_PRIVATE);
        // Both values default to empty strings when nothing was saved, and the page path is then
        // built from those empty values.
        date = settings.getString("train_selected_date", "");
		number = settings.getString("train_number", "");

		link = "https://developer.example/BDZ/scraper_number_firewall.php";
        // The endpoint is logged under the "website" tag for debugging.
        Log.d("website",link);

		tvTitle.setText(number);
	
        lv_items = findViewById(R.id.lv_items);
        lv_items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a stop row does nothing.
                return;
            }
        });

		//Implement swipe down to refresh
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
		swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
                // A pull reloads the page and repeats the whole extract-and-parse chain.
                refreshFeed();
			}

		});

        // The first load starts here, so the spinner shows as soon as the screen opens.
        refreshFeed();

    }

    /**
     * Turns on the spinner, loads the page and installs a client whose onPageFinished extracts the
     * HTML. Each call replaces the previous WebViewClient with a new one.
     */
    public void refreshFeed(){
        swipeRefreshLayout.setRefreshing(true);
        final WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page path ends in the train number followed by the date, separated by a slash.
        webView.loadUrl("https://razpisanie.bdz.bg/bg/train-info/"+number+"/"+date);

		webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The HTML is wrapped in encodeURI so it comes back as one escaped string. The
                // callback receives it as a JSON string literal, quotes included.
                webView.evaluateJavascript(
                        "encodeURI(document.getElementsByTagName('html')[0].innerHTML)",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.d("WEBVIEWRAW",s);
                                // The page counts as loaded only once this image URL appears in
                                // the HTML. Any other page, such as an error page, only stops the
                                // spinner.
                                if (s.contains("https://s.bdz.bg/2020/images/teasers/teaser1.jpg")){
                                    try {
                                        swipeRefreshLayout.setRefreshing(false);
                                        // encodeURI leaves "+" as is, but URLDecoder turns a bare
                                        // "+" into a space. Escaping it first keeps literal plus
                                        // signs: "a+b" becomes "a%2Bb", which decodes back to
                                        // "a+b".
                                        webViewCode = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
                                        Log.d("WEBVIEW",webViewCode);
                                        //---
                                        elements = new ArrayList<>();
                                        city = new ArrayList<>();
                                        go = new ArrayList<>();
                                        arrive = new ArrayList<>();
                                        //Background process
                                        loadingTask = new Loader();
                                        loadingTask.execute();
                                    } catch(UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                        // When decoding fails the spinner is already off, and only
                                        // the no-trains toast is shown.
                                        Toast.makeText(ProgramTrainActivity.this, R.string.text_notrains, Toast.LENGTH_SHORT).show();
                                    }
                                } else if (s.contains("Not%20Found")){
                                    swipeRefreshLayout.setRefreshing(false);
                                    Toast.makeText(ProgramTrainActivity.this, R.string.text_nodata, Toast.LENGTH_SHORT).show();
                                } else {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        }
                );
            }
        });
    }
	
	// handle button activities
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up/Home item closes this screen and returns to the previous one.
        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * First stage. On a worker thread it copies webViewCode into site, and onPostExecute then
     * starts LoaderFirewall, so the two stages always run in order.
     */
    class Loader extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            //---
            site = webViewCode;
            Log.d("content",site);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays on until LoaderFirewall's onPostExecute turns it off.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //---
            new LoaderFirewall().execute();
        }

    }

    /**
     * Second stage. It passes link, number and the HTML to UtilsHandler, then parses the reply.
     * Any reply containing "ERROR" selects the no-trains message, a blank reply selects not-found,
     * and otherwise each line is read as a "|"-separated stop row.
     */
    class LoaderFirewall extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            UtilsHandler uh = new UtilsHandler(getApplicationContext());
            site = uh.getSiteStringFullNumberFirewall(link,number,"",site);
            Log.d("content",site);
            // "<br>" is turned into a newline so the split below yields one entry per stop line.
            site = site.replace("<br>","\n");
            if (site.contains("ERROR")){
                // An error reply adds no rows, so onPostExecute shows this message.
                status = noTrains;
            } else {
                if (site.trim().equals("")){
                    status = notFound;
                } else {
                    String[] lines = site.split("\n");
                    for (String line : lines) {
                        // "|" is a regex metacharacter in split, so it is escaped.
                        String[] parts = line.split("\\|");
                        List<String> list = new ArrayList<>();
                        for (String s : parts) {
                            if (!s.trim().equals("")) {
                                list.add(s.trim());
                            }
                        }
                        // Blank fields are dropped first. Example: "A | | B | C" gives [A, B, C];
                        // toArray reuses the four-slot array, which becomes [A, B, C, null].
                        // A line with fewer than three non-blank fields is no stop and is skipped.
                        if (list.size() < 3) continue;
                        parts = list.toArray(parts);
                        // The second and third fields are passed in swapped order.
                        elements.add(new ElementTrain(parts[0], parts[2], parts[1]));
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            swipeRefreshLayout.setRefreshing(false);
            // A new adapter is built over the current elements on every load, replacing the
            // previous list content.
            adapter = new CustomListViewAdapterTrain(ProgramTrainActivity.this, R.layout.element_train, elements);
            lv_items.setAdapter(adapter);
            // The toast appears only when no row was parsed. It shows whichever message
            // doInBackground last stored in status.
            if (elements.size()==0){Toast.makeText(ProgramTrainActivity.this, status, Toast.LENGTH_SHORT).show();}
        }

    }
	
}
