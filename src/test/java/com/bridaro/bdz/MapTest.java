/*
 * Drives the map screen through a simulated radar page. Each entry in the page's trains array
 * becomes one marker with a title, a snippet and an icon bitmap, and the camera starts on a fixed
 * centre and zoom. A refresh reloads the WebView and replaces the markers but keeps the user's
 * camera. Tapping a marker's info window saves the train number and opens that train's screen. A
 * page without the radar image is ignored, and a radar page with no trains closes the screen with
 * a toast.
 */
package com.bridaro.bdz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the train map. */
public class MapTest extends AppTest {

    /**
     * The image tag marks a finished radar page. A page without it is ignored, as the second test
     * shows.
     */
    static final String RADAR = "<img src=\"https://s.bdz.bg/2020/images/share-radar.jpg\">";

    static Activity openMap() {
        SearchFullActivity main = launch();
        main.findViewById(R.id.b_map).performClick();
        return next(main);
    }

    static GoogleMap map(Activity activity) {
        // getMapAsync delivers the map through a callback, so a one-element array carries it out
        // of the lambda. idle() lets the callback run before the method returns.
        final GoogleMap[] map = new GoogleMap[1];
        SupportMapFragment fragment = (SupportMapFragment) ((MapActivity) activity).getSupportFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }

    @Test
    public void radarTrainsBecomeMarkersThatOpenTheTrain() {
        Activity activity = openMap();
        assertEquals("https://radar.bdz.bg/bg", url(activity));
        // The extra var statement before trains checks that the array is found among other script
        // statements. The trains' coordinates and delays arrive as strings.
        finishPage(activity, "<body>" + RADAR + "<script>\nvar other = 1;\n"
                + "var trains = [{\"train\":\"2612\",\"lat\":\"42.69\",\"lng\":\"23.32\",\"delay\":\"5\"},"
                + "{\"train\":\"8611\",\"lat\":\"42.14\",\"lng\":\"24.75\",\"delay\":\"0\"}];\n</script></body>");
        GoogleMap map = map(activity);
        assertEquals(2, map.getMarkers().size());
        Marker marker = map.getMarkers().get(1);
        assertEquals("Влак: 8611", marker.getTitle());
        assertEquals("Закъснение: 0", marker.getSnippet());
        assertEquals(42.14, marker.getPosition().latitude, 1e-9);
        assertEquals(24.75, marker.getPosition().longitude, 1e-9);
        assertTrue(marker.getIcon().bitmap.getWidth() > 0);
        // The initial target and zoom 6 are fixed; they do not follow the marker positions.
        assertEquals(42.43278, map.getCamera().target.latitude, 1e-9);
        assertEquals(25.64194, map.getCamera().target.longitude, 1e-9);
        assertEquals(6f, map.getCamera().zoom, 0f);

        ViewGroup info = (ViewGroup) map.getInfoWindowAdapter().getInfoContents(marker);
        assertEquals("Влак: 8611", ((TextView) info.getChildAt(0)).getText().toString());
        assertEquals("Закъснение: 0", ((TextView) info.getChildAt(1)).getText().toString());

        // Moving to zoom 9 before the refresh checks that reloading keeps the user's view instead
        // of going back to zoom 6.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.2, 27.9), 9));
        shadowOf(activity).clickMenuItem(R.id.item_refresh);
        assertEquals(1, shadowOf((WebView) activity.findViewById(R.id.webView)).getReloadInvocations());
        finishPage(activity, "<body>" + RADAR + "<script>\n"
                + "var trains = [{\"train\":\"2612\",\"lat\":\"42.70\",\"lng\":\"23.40\",\"delay\":\"7\"}];\n</script></body>");
        // Markers are replaced, not added: two before the refresh, one after it.
        assertEquals(1, map.getMarkers().size());
        assertEquals(23.40, map.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertEquals("Закъснение: 7", map.getMarkers().get(0).getSnippet());
        assertEquals(9f, map.getCamera().zoom, 0f);

        map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(0));
        assertEquals("2612", activity.getSharedPreferences("PREFS", 0).getString("train_number", ""));
        assertEquals("2612", title(next(activity)));
    }

    @Test
    public void pageWithoutTrainsClosesAndOtherPagesAreIgnored() {
        Activity activity = openMap();
        finishPage(activity, "<body>loading</body>");
        // The progress dialog still shows because the page lacked the radar image and was ignored.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        finishPage(activity, "<body>" + RADAR + "<script>\nvar trains = [];\n</script></body>");
        assertEquals(activity.getString(R.string.text_notrains), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
