/*
 * Runs the inherited launch and checks the main screen it returns: ads may be requested, the two
 * city arrays have the same length, the from field offers twice as many suggestions as there are
 * cities, and all five buttons are visible. print then walks the window's view tree depth first
 * and writes each visible TextView's class, text and hint to standard output.
 */
package com.bridaro.bdz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;

public class StartTest extends AppTest {

    /** Job 1: the launcher gathers consent and opens the main screen; prints what it shows. */
    @Test
    public void startOpensMainScreen() {
        SearchFullActivity main = launch();
        assertTrue(UserMessagingPlatform.getConsentInformation(main).canRequestAds());
        int cities = main.getResources().getStringArray(R.array.cities).length;
        assertEquals(cities, main.getResources().getStringArray(R.array.cities_latin).length);
        AutoCompleteTextView from = main.findViewById(R.id.et_from);
        AutoCompleteTextView to = main.findViewById(R.id.et_to);
        assertEquals(2 * cities, from.getAdapter().getCount());
        // Index cities is the first suggestion after the first run of cities entries (with 30
        // cities it is item 30), so Sofia must head the second run.
        assertEquals("Sofia", to.getAdapter().getItem(cities));
        for (int id : new int[] {R.id.b_search, R.id.b_tables, R.id.b_numbers, R.id.b_map, R.id.b_live}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        print(main.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
