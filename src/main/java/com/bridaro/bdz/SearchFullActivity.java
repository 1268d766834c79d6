/*
 * Drives the main search screen. The user types departure and arrival stations, with autocomplete
 * over two city arrays, and picks a date. The search button checks the network and the input,
 * saves the cities, their history copies and the date to "PREFS", then opens ProgramFullActivity.
 * Other buttons open the tables menu, the number search, the map (hidden without Play services)
 * and the live view, and the history icons refill a field from the last saved search. The tickets
 * link asks for confirmation before opening the ticket site in a Custom Tab. The options menu
 * shows help, opens the privacy policy, or resets ad consent and restarts from SplashActivity. The
 * date field always holds a dd.MM.yyyy string; it is set by currentDate or onDateSet and reset
 * after each search.
 */
package com.bridaro.bdz;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class SearchFullActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener { //NO_UCD

    Button b_search, b_tables, b_numbers, b_map, b_live;
    ScrollView lay_Scroll;
    ImageView iv_history_from, iv_history_to;
    TextView tv_date;
    AutoCompleteTextView et_from, et_to;
    /**
     * The scroll view's bottom padding from the layout. The inset listener adds the navigation bar
     * height to this base value instead of to the current padding, so repeated inset passes do not
     * stack up.
     */
    int bottomPadding;
    /**
     * Selected date as dd.MM.yyyy. It starts as today.
     */
    String date;
    /**
     * Result of the latest network check, taken just before a search, map or live action.
     */
    Boolean isInternetPresent = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_full);

		//Set edge to edge
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	        getWindow().setNavigationBarColor(Color.TRANSPARENT);
	        // Draws behind the system bars, so the listener below applies the insets by hand.
	        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);		
	        getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
	           @Override
	           public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
	               //Update the padding for layout
	               LinearLayout lay_Main = findViewById(R.id.activity_search);
	               // The top inset pads the main layout below the status bar. The bottom inset
	               // plus the original padding keeps the last controls in the scroll view above
	               // the navigation bar.
	               lay_Main.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
	               //Update the padding for scrollview
	               lay_Scroll.setPadding(lay_Scroll.getPaddingLeft(), lay_Scroll.getPaddingTop(), lay_Scroll.getPaddingRight(), insets.getSystemWindowInsetBottom()+bottomPadding);
	               //Update the margins for right and left
	               FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) lay_Main.getLayoutParams(); 
	               // Side insets become margins. The cast assumes the layout's parent is a
	               // FrameLayout.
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

		//Set toolbar title
		TextView tvTitle = toolbar.findViewById(R.id.my_toolbar_title);
		tvTitle.setText(getSupportActionBar().getTitle());
		// The title is moved into the custom toolbar TextView and cleared from the action bar so
		// it is not shown twice.
		getSupportActionBar().setTitle(null);

        // Find scroll view by id
        lay_Scroll = findViewById(R.id.scrollView);
        // Read here, before any insets are applied, so it keeps the layout's own value.
        bottomPadding = lay_Scroll.getPaddingBottom();

        date = currentDate();
		
        // Find views by id
        tv_date = findViewById(R.id.tv_date);
        b_search = findViewById(R.id.b_search);
		b_tables = findViewById(R.id.b_tables);
        b_numbers = findViewById(R.id.b_numbers);
		b_map = findViewById(R.id.b_map);
		b_live = findViewById(R.id.b_live);
		// Any Play services status other than SUCCESS hides the map button.
		if (!playServicesAvailable()) {b_map.setVisibility(View.GONE);}
        et_from = findViewById(R.id.et_from); 
        et_to = findViewById(R.id.et_to);
        iv_history_from = findViewById(R.id.iv_history_from);
        iv_history_to = findViewById(R.id.iv_history_to);

        // The cities and cities_latin arrays are joined into one list, so a station can be found
        // by typing either spelling.
        String[] cityArray = addBoth(getResources().getStringArray(R.array.cities), getResources().getStringArray(R.array.cities_latin));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, cityArray);
        et_from.setAdapter(adapter);
        // Both fields share one adapter, so they offer the same suggestions.
        et_to.setAdapter(adapter);
        
        // Date pick dialog
        tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide keyboard
            	hideKeyboard();
                // Use the current date as the default date in the date picker
                final Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                // Create a new instance of DatePickerDialog and show it
				DatePickerDialog dpd = new DatePickerDialog(SearchFullActivity.this, SearchFullActivity.this, year, month, day);
				dpd.show();
            }
        });

        b_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide keyboard
            	hideKeyboard();
                //---
                isInternetPresent = ConnectionDetector.isNetworkAvailable(getApplicationContext());
                if (isInternetPresent) {
                    // Input is upper-cased and trimmed, so saved names are always stored in one
                    // case without stray spaces.
                    String from = et_from.getText().toString().toUpperCase().trim();
                    String to = et_to.getText().toString().toUpperCase().trim();
                    if (from.equals("") || to.equals("")) {
                        Toast.makeText(SearchFullActivity.this, R.string.text_write, Toast.LENGTH_SHORT).show();
                    } else if (from.length()< 3 || to.length() < 3 ) {
                        Toast.makeText(SearchFullActivity.this, R.string.text_write, Toast.LENGTH_SHORT).show();
                    } else {
						//Save selected cities and date
						SharedPreferences settings = getSharedPreferences("PREFS", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("city_from", from);
						editor.putString("city_to", to);
						// The _history keys keep the last search for the history icons, even after
						// the fields are cleared below.
						editor.putString("city_from_history", from);
						editor.putString("city_to_history", to);
						editor.putString("selected_date", date);
						// apply writes to disk in the background, but the new values are visible
						// at once to later reads in this process.
						editor.apply();
	                    //---				
	                    Intent intent = new Intent(getApplicationContext(), ProgramFullActivity.class);
	                    startActivity(intent);
	                    //Restore from and to
                        et_from.setText("");
                        et_to.setText("");
	                    //Restore date
	                    date = currentDate(); 
	                    tv_date.setText(getString(R.string.text_date));
                    }
                } else {
                    Toast.makeText(SearchFullActivity.this, R.string.text_nonet, Toast.LENGTH_SHORT).show();
                }
            }
        });

		b_tables.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide keyboard
            	hideKeyboard();
                //---
				Intent intent = new Intent(getApplicationContext(), MenuTableActivity.class);
            	startActivity(intent);
            }
        });		

		b_numbers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide keyboard
            	hideKeyboard();
                //---
                Intent intent = new Intent(getApplicationContext(), SearchNumbersActivity.class);
            	startActivity(intent);	
            }
        });

        iv_history_from.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                //Hide keyboard
                hideKeyboard();
                //---
                SharedPreferences settings = getSharedPreferences("PREFS", MODE_PRIVATE);
                // The field becomes empty when no search has been saved yet.
                String from = settings.getString("city_from_history", "");
                et_from.setText(from);
                et_from.requestFocus();
            }
        });

        iv_history_to.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                //Hide keyboard
                hideKeyboard();
                //---
                SharedPreferences settings = getSharedPreferences("PREFS", MODE_PRIVATE);
                String to = settings.getString("city_to_history", "");
                et_to.setText(to);
                et_to.requestFocus();
            }
        });

		b_map.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The map and the live screen both need a network connection. Without one, only a
				// toast is shown.
				isInternetPresent = ConnectionDetector.isNetworkAvailable(getApplicationContext());
				if (isInternetPresent) {
					Intent intent = new Intent(getApplicationContext(), MapActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(SearchFullActivity.this, R.string.text_nonet, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		b_live.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isInternetPresent = ConnectionDetector.isNetworkAvailable(getApplicationContext());
				if (isInternetPresent) {
					Intent intent = new Intent(getApplicationContext(), LiveActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(SearchFullActivity.this, R.string.text_nonet, Toast.LENGTH_SHORT).show();
				}
			}
		});

		TextView tv_tickets = findViewById(R.id.tv_tickets);
		tv_tickets.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SearchFullActivity.this);
				builder.setCancelable(true);
				// The message asks whether to open the ticket site now. Only the positive button
				// opens it.
				builder.setMessage("За закупуване на билети трябва да посетите сайта на БДЖ. Искате ли да го направите сега?");
				builder.setPositiveButton("ДА",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
								// The Custom Tab's toolbar uses the app's colorPrimary.
								builder.setDefaultColorSchemeParams(
										new CustomTabColorSchemeParams.Builder()
												.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
												.build())	;
								CustomTabsIntent ct = builder.build();
								ct.launchUrl(SearchFullActivity.this, Uri.parse("https://bileti.bdz.bg/"));
							}
						});
				builder.setNegativeButton("НЕ",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, final int id) {
								// Choosing no only closes the dialog.
								dialog.dismiss();
							}
						});
				AlertDialog alert = builder.create();
				// A tap outside the dialog dismisses it, the same as choosing no.
				alert.setCanceledOnTouchOutside(true);
				alert.show();
			}
		});
		
    }

    //Auxiliary methods
	public String currentDate(){
	    // Builds today's date as dd.MM.yyyy. Calendar.MONTH counts from zero, hence the +1.
	    // Example: day 5 in month index 2 gives "05.03." followed by the four-digit year.
	    String date_string = "";
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = (c.get(Calendar.MONTH)) + 1;
		int year = c.get(Calendar.YEAR);
		if (day < 10) {date_string =  "0";}
		date_string = date_string + String.valueOf(day) + ".";
		if (month < 10) {date_string =  date_string + "0";}
		date_string = date_string + String.valueOf(month) + ".";
		return date_string + String.valueOf(year);
	}

    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Any view's window token works here. The keyboard is hidden whichever field has
            // focus.
            imm.hideSoftInputFromWindow(et_from.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

  	@Override //From DatePickerDialog
	public void onDateSet(DatePicker view, int year, int month, int day) {
	    String date_string = "";
		if (day<10) {date_string =  "0";}
		date_string = date_string + String.valueOf(day) + ".";
		if (month<9) {date_string = date_string + "0" + String.valueOf(month + 1) + ".";}
		else {date_string = date_string + String.valueOf(month + 1) + ".";}
		date_string = date_string + String.valueOf(year);
		date = date_string;       
        tv_date.setText(date);
	}

	/**
	 * Returns a's entries followed by b's, in order, with duplicates kept. The list is sized in
	 * advance to the combined length.
	 */
	String[] addBoth(String[] a, String[] b) {
		List<String> both = new ArrayList<String>(a.length + b.length);
		Collections.addAll(both, a);
		Collections.addAll(both, b);
		return both.toArray(new String[both.size()]);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the info, policy and consent items handled below.
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.item_info) {
		    //If info button is clicked
		    AlertDialog.Builder builder = new AlertDialog.Builder(SearchFullActivity.this);
		    // The help text is shown in a dialog that can be closed with OK, with back, or by
		    // tapping outside it.
		    builder.setMessage(getString(R.string.text_help))
		            .setCancelable(true)
		            .setPositiveButton(R.string.button_ok,
		                    new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int id) {
		                            dialog.dismiss();
		                        }
		                    });
		    //Finalize message window
		    AlertDialog alert = builder.create();
		    alert.setCanceledOnTouchOutside(true);
		    //Show window
		    alert.show();
			return true;
		} else if (item.getItemId() == R.id.item_policy) {
			//Show policy
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/Documents/privacy.html"));
			// ACTION_VIEW hands the policy page to whichever app handles web links.
			startActivity(browserIntent);
			return true;
		} else if (item.getItemId() == R.id.item_consent) {
			//Reset consent
			ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
			// Clears the stored consent answer. The app then restarts from SplashActivity, and
			// this screen is finished so back does not return to it.
			consentInformation.reset();
			//Restart app
			Intent i = new Intent(getApplicationContext(), SplashActivity.class);
			startActivity(i);
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private boolean playServicesAvailable() {
		// Only ConnectionResult.SUCCESS counts as available. Any other status, such as an update
		// being required, hides the map button.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SearchFullActivity.this) == ConnectionResult.SUCCESS;
	}

}
