/*
 * Opens the live screen from the main screen and checks what happens when the user leaves it.
 * Leaving the first time shows the blurred ad card and keeps the screen open; a second Back, or
 * the card's continue button, then finishes it. The second test seeds the opening counter in
 * preferences so that the next opening reaches the count at which the screen closes without the
 * card.
 */
package com.bridaro.bdz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Job 17: ads when leaving the ad screens, here the live screen. */
public class AdsTest extends AppTest {

    static Activity openLive(SearchFullActivity main) {
        main.findViewById(R.id.b_live).performClick();
        return next(main);
    }

    static void back(Activity activity) {
        ((LiveActivity) activity).getOnBackPressedDispatcher().onBackPressed();
    }

    @Test
    public void bannerShowsOnLeavingThenCloses() {
        SearchFullActivity main = launch();
        Activity live = openLive(main);
        View card = live.findViewById(R.id.card_blur);
        assertEquals(View.GONE, card.getVisibility());
        back(live);
        // The first Back only reveals the card, and the screen is still alive.
        assertEquals(View.VISIBLE, card.getVisibility());
        assertFalse(live.isFinishing());
        back(live);
        assertTrue(live.isFinishing());

        live = openLive(main);
        live.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(View.VISIBLE, live.findViewById(R.id.card_blur).getVisibility());
        assertFalse(live.isFinishing());
        live.findViewById(R.id.b_ads_continue).performClick();
        assertTrue(live.isFinishing());
    }

    @Test
    public void everyFifthOpeningShowsInterstitialAndCloses() {
        SearchFullActivity main = launch();
        // Seeded at 3: the throwaway opening below raises the counter to 4 and the next opening to
        // 5, the count at which this test expects Back to finish the screen without showing the
        // card.
        main.getSharedPreferences("PREFS", 0).edit().putInt("adStart", 3).apply();
        openLive(main).finish();
        Activity live = openLive(main);
        assertEquals(5, main.getSharedPreferences("PREFS", 0).getInt("adStart", 0));
        back(live);
        assertEquals(View.GONE, live.findViewById(R.id.card_blur).getVisibility());
        assertTrue(live.isFinishing());
    }
}
