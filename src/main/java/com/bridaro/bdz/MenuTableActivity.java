/*
 * Lets the user choose a station for a timetable, either by typing a name with autocomplete or by
 * tapping one of eight preset city views. Both paths hide the keyboard, check for a network and
 * require at least three characters. Accepted names are stored as city_name in PREFS before
 * ProgramTableActivity starts. Only the typed path also saves the name as city_name_history, which
 * the history icon puts back into the field. The autocomplete suggestions are the cities resource
 * array followed by the cities_latin array.
 */
package com.bridaro.bdz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MenuTableActivity extends AppCompatActivity {

    Button b_search;
    TextView b_city1, b_city2, b_city3, b_city4,
            b_city5, b_city6, b_city7, b_city8;
    AutoCompleteTextView et_number;
    ImageView iv_history;
    /**
     * Holds the name most recently checked by either search path.
     */
    String cityName;
    /**
     * Set again on every search click, so it reflects the network state at the moment of that
     * click.
     */
    Boolean isInternetPresent = false;

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_menu_table);

        // On Android 10 and later the layout is drawn edge to edge behind a transparent navigation
        // bar, so activity_search is padded by the top inset and given side margins. The insets
        // are then returned as consumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                    LinearLayout toolbarContainer = findViewById(R.id.activity_search);
                    toolbarContainer.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                    FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) toolbarContainer.getLayoutParams();
                    mlp.setMargins(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);
                    toolbarContainer.setLayoutParams(mlp);
                    return insets.consumeSystemWindowInsets();
                }
            });
        }

        // The activity title moves into the toolbar's custom title view and the action bar title
        // is cleared, so it shows once.
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView tb = toolbar.findViewById(R.id.my_toolbar_title);
        tb.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setTitle(null);

        b_search = findViewById(R.id.b_search);
        b_city1 = findViewById(R.id.b_city1);
        b_city2 = findViewById(R.id.b_city2);
        b_city3 = findViewById(R.id.b_city3);
        b_city4 = findViewById(R.id.b_city4);
        b_city5 = findViewById(R.id.b_city5);
        b_city6 = findViewById(R.id.b_city6);
        b_city7 = findViewById(R.id.b_city7);
        b_city8 = findViewById(R.id.b_city8);
        et_number = findViewById(R.id.et_number);
        iv_history = findViewById(R.id.iv_history);

        // Suggestions match entries from either array, since addBoth joins them into one list.
        String[] cities = getResources().getStringArray(R.array.cities);
        String[] citiesLatin = getResources().getStringArray(R.array.cities_latin);
        String[] allCities = addBoth(cities,citiesLatin);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, allCities);
        et_number.setAdapter(adapter);

        // Upper-cases and trims the typed text. Empty input does nothing, one or two characters
        // show the text_write toast, and three or more are saved before the timetable opens.
        // Example: " sofia " becomes "SOFIA", length 5, and is sent.
        b_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                hideKeyboard();
                isInternetPresent = ConnectionDetector.isNetworkAvailable(getApplicationContext());
                if(isInternetPresent)
                {
                    cityName = et_number.getText().toString().toUpperCase().trim();
                    if(!cityName.equals(""))
                    {
                        if(cityName.length()>=3)
                        {
                            SharedPreferences sPref = getSharedPreferences("PREFS", MODE_PRIVATE);
                            SharedPreferences.Editor ed = sPref.edit();
                            ed.putString("city_name", cityName);
                            // Only typed searches update this history entry, and the history icon
                            // restores it.
                            ed.putString("city_name_history", cityName);
                            ed.apply();
                            Intent intent = new Intent(getApplicationContext(), ProgramTableActivity.class);
                            startActivity(intent);
                            // The field is cleared after the timetable starts, so a later history
                            // tap is needed to bring the name back.
                            et_number.setText("");
                        }
                        else
                        {
                            Toast.makeText(MenuTableActivity.this, R.string.text_write, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(MenuTableActivity.this, R.string.text_nonet, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Each city view sends its own displayed text through goTable, used as shown and without
        // upper-casing.
        b_city1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goTable(b_city1.getText().toString());
            }
        });

        b_city2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goTable(b_city2.getText().toString());
            }
        });

        b_city3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goTable(b_city3.getText().toString());
            }
        });

        b_city4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goTable(b_city4.getText().toString());
            }
        });

        b_city5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goTable(b_city5.getText().toString());
            }
        });

        b_city6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goTable(b_city6.getText().toString());
            }
        });

        b_city7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goTable(b_city7.getText().toString());
            }
        });

        b_city8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goTable(b_city8.getText().toString());
            }
        });

        // Puts the last typed search back into the field, or an empty string if none was saved,
        // and focuses the field for editing.
        iv_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                SharedPreferences sPref = getSharedPreferences("PREFS", MODE_PRIVATE);
                String cityInputHistory = sPref.getString("city_name_history","");
                et_number.setText(cityInputHistory);
                et_number.requestFocus();
            }
        });
    }

    /**
     * Same network and length checks as the typed search, but the text is used as given and
     * city_name_history is left unchanged.
     */
    private void goTable(String city)
    {
        hideKeyboard();
        isInternetPresent = ConnectionDetector.isNetworkAvailable(getApplicationContext());
        if(isInternetPresent)
        {
            cityName = city;
            if(!cityName.equals("")) {
                if (cityName.length() >= 3) {
                    SharedPreferences sPref = getSharedPreferences("PREFS", MODE_PRIVATE);
                    SharedPreferences.Editor ed = sPref.edit();
                    ed.putString("city_name", cityName);
                    ed.apply();
                    Intent intent = new Intent(getApplicationContext(), ProgramTableActivity.class);
                    startActivity(intent);
                    et_number.setText("");
                } else {
                    Toast.makeText(MenuTableActivity.this, R.string.text_write, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else
        {
            Toast.makeText(MenuTableActivity.this, R.string.text_nonet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a new array with all of first followed by all of second, keeping order and
     * duplicates; for example, lengths 3 and 2 give 5 entries.
     */
    String[] addBoth(String[] first, String[] second){
        List<String> both = new ArrayList<>(first.length + second.length);
        Collections.addAll(both, first);
        Collections.addAll(both, second);
        return both.toArray(new String[both.size()]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up button only closes this screen, with no ad step.
        if(item.getItemId()==android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses et_number's window token to hide the soft keyboard. HIDE_NOT_ALWAYS keeps it open if it
     * was shown with SHOW_FORCED, and a missing input service is skipped.
     */
    public void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(et_number.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
