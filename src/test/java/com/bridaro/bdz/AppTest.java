/*
 * Shared helpers for Robolectric tests that drive the real activities. Each screen is built from
 * the intent that the screen before it started. The main looper is idled after each step, so
 * posted work and AsyncTasks finish before any assertion. finishPage stands in for the WebView: it
 * fires onPageFinished, then answers the last evaluateJavascript callback with the HTML as a
 * quoted, encodeURI-encoded string.
 */
package com.bridaro.bdz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/**
 * Runs the app as a user starts it: from SplashActivity, each next screen built from the intent
 * that the one before started. Plays the WebView's part for the pages that screens load.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void runTasksInline() {
        // AsyncTasks run on the calling thread, so a task started by a tap finishes within the
        // same idle rather than on a background executor the test would have to wait for.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen, reached from the launcher activity. */
    static SearchFullActivity launch() {
        return (SearchFullActivity) next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** The screen that the given one started last, set up and shown. */
    static Activity next(Activity from) {
        // Idling first lets a pending startActivity run before the intent is read. A null intent
        // means nothing was started, and the next line then fails with a NullPointerException.
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The started intent is passed on, so the new screen sees the same extras it would see
            // in the app. setup() drives it through create, start, resume and visible.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Finishes loading the screen's page with the given HTML, as the WebView would, and runs the tasks that follow. */
    static void finishPage(Activity activity, String html) {
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        // The JavaScript result arrives as a JSON string literal, so the encoded HTML is wrapped
        // in double quotes. encodeURI escapes any quote or backslash inside it.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + encodeURI(html) + "\"");
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void pickDate(Activity activity, int year, int month, int day) {
        tap(activity, R.id.tv_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is zero-based, so pickDate(activity, 2027, 0, 31) yields 31.01.2027.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The URL that the screen's WebView was asked to load last. */
    static String url(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.my_toolbar_title)).getText().toString();
    }

    /** A page that fails to load ends the wait. */
    static void failPage(Activity activity) {
        finishPage(activity, "<body>Webpage not available</body>");
        // The refresh spinner must have stopped, which shows the screen ended its wait on the
        // failure page.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh)).isRefreshing());
    }

    /** Drawn behind the transparent system bars, with dark navigation bar icons in light mode. */
    static void assertEdgeToEdge(Activity activity) {
        // Compares the whole flag set, so any extra or missing flag fails.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR,
                activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    /** JavaScript's encodeURI. */
    static String encodeURI(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            // Works byte by byte on the UTF-8 form, so a two-byte character such as a Cyrillic
            // letter becomes two %XX escapes.
            char c = (char) (b & 0xff);
            // ASCII letters, digits and the listed URI characters pass through unchanged. Every
            // other byte becomes %XX in upper-case hex, so a space becomes %20 and a double quote
            // becomes %22.
            if (c < 128 && (Character.isLetterOrDigit(c) || ";,/?:@&=+$-_.!~*'()#".indexOf(c) >= 0)) out.append(c);
            else out.append(String.format("%%%02X", b & 0xff));
        }
        return out.toString();
    }
}
