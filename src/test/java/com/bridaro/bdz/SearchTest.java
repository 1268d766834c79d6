/*
 * Exercises the three search forms and the main screen's other actions in a launched app. The
 * route, station and number searches are checked for what they save under PREFS, how they clear
 * the form and the URL the next screen loads. They are also checked for the toast shown when input
 * is empty or too short, or when there is no network. The remaining tests cover the tickets dialog
 * and its custom tab, the help dialog, the privacy link and the consent reset that returns through
 * SplashActivity.
 */
package com.bridaro.bdz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Jobs 2, 3, 4, 8, 10, 14, 15 and 16: the search screens, the main screen's buttons and menu. */
public class SearchTest extends AppTest {

    static SharedPreferences prefs() {
        // The same application-wide file the activities write; mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREFS", 0);
    }

    static void assertToastAndNothingOpened(Activity activity, int text) {
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
        // A null next intent proves the refusal started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    static String today() {
        // Uses the activities' dd.MM.yyyy pattern and Locale.US, so it can be compared with the
        // default date.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date());
    }

    @Test
    public void routeSearchSavesPickedDateClearsFormAndRecallsHistory() {
        SearchFullActivity main = launch();
        type(main, R.id.et_from, "stara zagora ");
        type(main, R.id.et_to, " Варна");
        pickDate(main, 2027, 2, 5);
        assertEquals("05.03.2027", text(main, R.id.tv_date));
        tap(main, R.id.b_search);

        // Both cities are trimmed and upper-cased before saving, and the history keys get the same
        // values.
        assertEquals("STARA ZAGORA", prefs().getString("city_from", ""));
        assertEquals("ВАРНА", prefs().getString("city_to", ""));
        assertEquals("STARA ZAGORA", prefs().getString("city_from_history", ""));
        assertEquals("ВАРНА", prefs().getString("city_to_history", ""));
        assertEquals("05.03.2027", prefs().getString("selected_date", ""));
        assertEquals("", text(main, R.id.et_from));
        assertEquals("", text(main, R.id.et_to));
        // After a search the form is reset, and the date label goes back to its placeholder text.
        assertEquals(main.getString(R.string.text_date), text(main, R.id.tv_date));
        Activity full = next(main);
        // The Latin from name appears as saved, upper-case and with its inner space, while ВАРНА
        // is transliterated.
        assertEquals("https://razpisanie.bdz.bg/bg/STARA ZAGORA/Varna/05.03.2027", url(full));

        tap(main, R.id.iv_history_from);
        tap(main, R.id.iv_history_to);
        assertEquals("STARA ZAGORA", text(main, R.id.et_from));
        assertEquals("ВАРНА", text(main, R.id.et_to));
        tap(main, R.id.b_search);
        // The reset dropped the picked date, so a search from history uses today's date.
        assertEquals(today(), prefs().getString("selected_date", ""));
    }

    @Test
    public void searchesRefuseShortOrEmptyInput() {
        SearchFullActivity main = launch();
        tap(main, R.id.b_search);
        assertToastAndNothingOpened(main, R.string.text_write);
        type(main, R.id.et_from, "София");
        // " ру " trims to two letters and is refused, even with a valid from city.
        type(main, R.id.et_to, " ру ");
        tap(main, R.id.b_search);
        assertToastAndNothingOpened(main, R.string.text_write);

        tap(main, R.id.b_tables);
        Activity menu = next(main);
        type(menu, R.id.et_number, "ру ");
        tap(menu, R.id.b_search);
        assertToastAndNothingOpened(menu, R.string.text_write);

        tap(main, R.id.b_numbers);
        Activity numbers = next(main);
        // A blank number trims to empty and is refused.
        type(numbers, R.id.et_number, " ");
        tap(numbers, R.id.b_search);
        assertToastAndNothingOpened(numbers, R.string.text_write);
    }

    @Test
    public void withoutNetworkNothingOpens() {
        SearchFullActivity main = launch();
        tap(main, R.id.b_tables);
        Activity menu = next(main);
        tap(main, R.id.b_numbers);
        Activity numbers = next(main);
        // With no active network every later network check fails. The screens were opened before
        // this line, so they can still be reached.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        type(main, R.id.et_from, "София");
        type(main, R.id.et_to, "Варна");
        assertNoNetwork(main, R.id.b_search, R.id.b_map, R.id.b_live);
        type(menu, R.id.et_number, "Русе");
        assertNoNetwork(menu, R.id.b_search, R.id.b_city1);
        type(numbers, R.id.et_number, "2612");
        assertNoNetwork(numbers, R.id.b_search);
    }

    static void assertNoNetwork(Activity activity, int... buttons) {
        for (int button : buttons) {
            // Reset for each button, so a toast left by an earlier tap cannot satisfy the check.
            ShadowToast.reset();
            tap(activity, button);
            assertToastAndNothingOpened(activity, R.string.text_nonet);
        }
    }

    @Test
    public void stationSearchKeepsOnlyTypedNamesInHistory() {
        SearchFullActivity main = launch();
        tap(main, R.id.b_tables);
        Activity menu = next(main);
        type(menu, R.id.et_number, " пловдив ");
        tap(menu, R.id.b_search);
        assertEquals("ПЛО", title(next(menu)));
        // The field clears after a search.
        assertEquals("", text(menu, R.id.et_number));

        // A preset city button searches directly and saves its name as city_name. The history icon
        // still recalls the last typed name, so presets do not enter the history.
        tap(menu, R.id.b_city3);
        assertEquals("ВАРНА", prefs().getString("city_name", ""));
        assertEquals("https://live.bdz.bg/bg/Varna/arrivals", url(next(menu)));
        tap(menu, R.id.iv_history);
        assertEquals("ПЛОВДИВ", text(menu, R.id.et_number));
    }

    @Test
    public void numberSearchSavesNumberAndPickedDate() {
        SearchFullActivity main = launch();
        tap(main, R.id.b_numbers);
        Activity numbers = next(main);
        type(numbers, R.id.et_number, " 8611 ");
        // Month 0 is January.
        pickDate(numbers, 2027, 0, 31);
        assertEquals("31.01.2027", text(numbers, R.id.tv_date));
        tap(numbers, R.id.b_search);
        assertEquals("8611", prefs().getString("train_number", ""));
        assertEquals("31.01.2027", prefs().getString("train_selected_date", ""));
        assertEquals("https://razpisanie.bdz.bg/bg/train-info/8611/31.01.2027", url(next(numbers)));
    }

    @Test
    public void ticketsOpenInCustomTabOnlyAfterYes() {
        SearchFullActivity main = launch();
        tap(main, R.id.tv_tickets);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining closes the dialog and opens nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        tap(main, R.id.tv_tickets);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://bileti.bdz.bg/", tab.getDataString());
        // The session extra and the primary-colour toolbar show the page opens in a Custom Tab,
        // not through a plain view intent.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimary), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
    }

    @Test
    public void mainMenuShowsHelpPolicyAndAsksConsentAgain() {
        SearchFullActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.item_info);
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.text_help), ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        assertEquals(main.getString(R.string.button_ok), help.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        shadowOf(main).clickMenuItem(R.id.item_policy);
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://developer.example/Documents/privacy.html", policy.getDataString());

        shadowOf(main).clickMenuItem(R.id.item_consent);
        // The consent item resets consent, so ads can no longer be requested, and finishes the
        // main screen to start again at the splash.
        assertFalse(UserMessagingPlatform.getConsentInformation(main).canRequestAds());
        assertTrue(main.isFinishing());
        Activity splash = next(main);
        assertTrue(splash instanceof SplashActivity);
        // Once the splash has run the consent flow again, ads can be requested.
        assertTrue(UserMessagingPlatform.getConsentInformation(main).canRequestAds());
        assertTrue(next(splash) instanceof SearchFullActivity);
    }
}
