/*
 * Collects a train number and a travel date, saves both in the private PREFS preferences and
 * starts ProgramTrainActivity, which reads them back from there. The date starts as today's date,
 * formatted by formatDate. It changes only when onDateSet receives a pick from the dialog that a
 * tap on the date label opens. A search runs only when ConnectionDetector reports a network and
 * the trimmed number is not empty. Otherwise a toast explains why, and nothing is saved or
 * started.
 */
package com.bridaro.bdz;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Train number search. The number and date go to ProgramTrainActivity through the "train_number"
 * and "train_selected_date" preferences.
 */
public class SearchNumbersActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    EditText et_number;
    TextView tv_date;
    Button b_search;
    String date;
    /**
     * Read again on every search tap, so a network lost after the screen opened still blocks the
     * search.
     */
    Boolean isInternetPresent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_numbers);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar ran just before.
        // The title is copied into the toolbar's own TextView and the default title is then
        // cleared, so it is not drawn twice.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView tvTitle = toolbar.findViewById(R.id.my_toolbar_title);
        tvTitle.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setTitle(null);

        et_number = findViewById(R.id.et_number);
        tv_date = findViewById(R.id.tv_date);
        b_search = findViewById(R.id.b_search);

        // Until a date is picked, searches use today's date.
        date = formatDate(Calendar.getInstance());

        tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                // The dialog always opens on today's date, not on an earlier pick. This activity
                // is its OnDateSetListener, so onDateSet receives the result.
                new DatePickerDialog(SearchNumbersActivity.this, SearchNumbersActivity.this,
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        b_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isInternetPresent = ConnectionDetector.isNetworkAvailable(getApplicationContext());
                if (isInternetPresent) {
                    String number = et_number.getText().toString().trim();
                    // The text is trimmed first, so input made only of spaces counts as empty and
                    // is refused.
                    if (number.equals("")) {
                        Toast.makeText(SearchNumbersActivity.this, R.string.text_write, Toast.LENGTH_SHORT).show();
                    } else {
                        SharedPreferences.Editor editor = getSharedPreferences("PREFS", MODE_PRIVATE).edit();
                        editor.putString("train_number", number);
                        editor.putString("train_selected_date", date);
                        // apply() writes to disk asynchronously but updates the in-memory
                        // preferences at once, so ProgramTrainActivity already sees the new values
                        // when it starts.
                        editor.apply();
                        Intent intent = new Intent(getApplicationContext(), ProgramTrainActivity.class);
                        startActivity(intent);
                        // Only the number is cleared. The picked date stays in date and on the
                        // label for the next search.
                        et_number.setText("");
                    }
                } else {
                    Toast.makeText(SearchNumbersActivity.this, R.string.text_nonet, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * dd.MM.yyyy, the format of the route search's dates.
     */
    String formatDate(Calendar c) {
        // Locale.US keeps the digits ASCII whatever the device locale. For example, 31 January
        // 2027 becomes 31.01.2027.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(c.getTime());
    }

    @Override //From DatePickerDialog
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // month is zero-based, as DatePicker reports it, so month 0 with day 31 gives 31.01.2027.
        // The current time of day stays in the Calendar but is not formatted.
        c.set(year, month, day);
        date = formatDate(c);
        tv_date.setText(date);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow simply closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
