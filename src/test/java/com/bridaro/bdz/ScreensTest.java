/*
 * End-to-end tests for the route timetable, train stops, station board and live notices screens. A
 * local ScraperServer is started before each test and stopped after it. Each test builds a page
 * with the page helper, feeds it through finishPage and reads the rows back from the list adapter.
 * In the test strings, a row's cells are separated by a vertical bar. Refresh is fired by calling
 * the SwipeRefreshLayout listener directly. Failure and not-found pages check the toasts and that
 * the wait ended.
 */
package com.bridaro.bdz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import scraper.ScraperServer;

/** Jobs 5, 9, 11, 12 and 18: the four list screens, through UtilsHandler and the scraper stand-in. */
public class ScreensTest extends AppTest {

    /**
     * The image tags the tests put into each screen's pages: TEASER for route and train pages,
     * BOARD for the station board, LIVE for the notices.
     */
    static final String TEASER = "<img src=\"https://s.bdz.bg/2020/images/teasers/teaser1.jpg\">";
    static final String BOARD = "<img src=\"https://s.bdz.bg/2020/images/share-live.jpg\">";
    static final String LIVE = "<img src=\"https://s.bdz.bg/2020/images/share-www.jpg\">";

    ScraperServer server;

    @Before
    public void startScraper() throws Exception {
        // Listens on port 443, using the trust store named by the javax.net.ssl.trustStore system
        // property.
        server = new ScraperServer(443, System.getProperty("javax.net.ssl.trustStore"), "changeit".toCharArray());
    }

    @After
    public void stopScraper() {
        server.stop();
    }

    static String page(String marker, String... rows) {
        StringBuilder html = new StringBuilder("<head><title>page</title></head><body>" + marker + "<table>");
        // A header row comes first. The row counts asserted below never include it.
        html.append("<tr><th>header</th></tr>");
        for (String row : rows) {
            html.append("<tr>");
            // The limit -1 keeps empty cells. An empty row string still yields one blank cell, so
            // "" makes a one-cell row, which the asserted counts show is skipped.
            for (String cell : row.split("\\|", -1)) html.append("<td><span>").append(cell).append("</span></td>");
            html.append("</tr>\n");
        }
        return html.append("</table></body>").toString();
    }

    static String cell(Activity activity, int row, int id) {
        ListView list = activity.findViewById(R.id.lv_items);
        // getView with no recycled view builds a fresh row, so the cell text comes from the
        // adapter's data, not from what is on screen.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int rows(Activity activity) {
        return ((ListView) activity.findViewById(R.id.lv_items)).getAdapter().getCount();
    }

    /** Pulls the list down, as the swipe gesture does. */
    static void pull(Activity activity) throws Exception {
        // SwipeRefreshLayout has no public way to fire its listener, so reflection reads the
        // private mListener field and calls it as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefresh))).onRefresh();
    }

    @Test
    public void routeTimetableListsConnectionsAndReverses() throws Exception {
        SearchFullActivity main = launch();
        // Spaces and lower case are accepted: " софия " becomes the transliterated path segment
        // and the title СОФ.
        type(main, R.id.et_from, " софия ");
        type(main, R.id.et_to, "Пловдив");
        // Month 11 is December, so the URL date is 24.12.2026.
        pickDate(main, 2026, 11, 24);
        tap(main, R.id.b_search);
        Activity full = next(main);
        assertEquals("https://razpisanie.bdz.bg/bg/Sofia/Plovdiv/24.12.2026", url(full));
        assertEquals("СОФ - ПЛО", title(full));

        // The first row carries an extra price cell and &nbsp; in its times. The blank row and the
        // one-cell notice row are not counted, which leaves two connections.
        finishPage(full, page(TEASER,
                "1|Вижте цени|24.12.2026|06:10&nbsp;ч. - 09:45&nbsp;ч.|Директен влак|Времетраене|03:35|Маршрут|София|06:00|06:10|БВ 1621|Пловдив|09:45",
                "", "Влакът не се движи на 25.12",
                "2|24.12.2026|07:05 - 13:00|1 прекачване|Времетраене|05:55|Маршрут|София|07:00|07:05|ПВ 2611|Пловдив|09:20|09:40|ПВ 8611|Стара Загора|13:00"));
        assertEquals(2, rows(full));
        assertEquals("06:10", cell(full, 0, R.id.text_go));
        assertEquals("09:45", cell(full, 0, R.id.text_arrive));
        // A direct train shows 0 changes, and the second connection, with one change, shows 1.
        assertEquals("0", cell(full, 0, R.id.text_additions));
        assertEquals("03:35", cell(full, 0, R.id.text_long));
        assertEquals("БВ 1621", cell(full, 0, R.id.text_number));
        assertEquals("1", cell(full, 1, R.id.text_additions));
        assertEquals("София\nПловдив", cell(full, 1, R.id.text_from));
        // Station names are cut to eight characters: Стара Загора becomes Стара За.
        assertEquals("Пловдив\nСтара За", cell(full, 1, R.id.text_to));
        assertEquals("ПВ 2611\nПВ 8611", cell(full, 1, R.id.text_number));
        // Each leg adds one line, so a two-leg connection joins its departures and its arrivals
        // with a newline.
        assertEquals("07:05\n09:40", cell(full, 1, R.id.text_go2));
        assertEquals("09:20\n13:00", cell(full, 1, R.id.text_arrive2));

        ((ListView) full.findViewById(R.id.lv_items)).performItemClick(null, 1, 1);
        assertTrue(next(full) instanceof SearchNumbersActivity);

        // The swap item reverses from and to and reloads with the same date.
        shadowOf(full).clickMenuItem(R.id.item_change);
        assertEquals("https://razpisanie.bdz.bg/bg/Plovdiv/Sofia/24.12.2026", url(full));
        assertEquals("ПЛО - СОФ", title(full));
        finishPage(full, page(TEASER,
                "1|24.12.2026|10:00 - 12:30|Директен влак|Времетраене|02:30|Маршрут|Пловдив|09:55|10:00|БВ 1622|София|12:30"));
        assertEquals(1, rows(full));
        assertEquals("БВ 1622", cell(full, 0, R.id.text_number));

        // A pull starts the spinner. A failed page then ends it, and a not-found page gives the
        // not-found toast.
        pull(full);
        assertTrue(((SwipeRefreshLayout) full.findViewById(R.id.swipeRefresh)).isRefreshing());
        failPage(full);
        pull(full);
        finishPage(full, "<body><h1>Not Found</h1></body>");
        assertEquals(full.getString(R.string.text_notfound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trainStopsListOneRowAStop() throws Exception {
        SearchFullActivity main = launch();
        main.findViewById(R.id.b_numbers).performClick();
        Activity numbers = next(main);
        ((TextView) numbers.findViewById(R.id.et_number)).setText("2612");
        numbers.findViewById(R.id.b_search).performClick();
        Activity train = next(numbers);
        assertEquals("2612", title(train));
        // Only the prefix is checked, because the date part is today's date.
        assertTrue(url(train).startsWith("https://razpisanie.bdz.bg/bg/train-info/2612/"));
        assertEdgeToEdge(train);

        // Each stop has city, arrival and departure cells. The blank row is skipped, which leaves
        // two stops.
        finishPage(train, page(TEASER, "София|06:05|06:10", "", "Пловдив|09:45|09:50"));
        assertEquals(2, rows(train));
        assertEquals("Пловдив", cell(train, 1, R.id.tv_city));
        assertEquals("09:45", cell(train, 1, R.id.tv_arrive));
        assertEquals("09:50", cell(train, 1, R.id.tv_go));

        pull(train);
        failPage(train);
        pull(train);
        finishPage(train, "<body>Not Found</body>");
        // This screen reports a not-found page with the no-data text, unlike the route screen.
        assertEquals(train.getString(R.string.text_nodata), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stationBoardSwitchesTypeAndOpensTrain() throws Exception {
        SearchFullActivity main = launch();
        main.findViewById(R.id.b_tables).performClick();
        Activity menu = next(main);
        ((TextView) menu.findViewById(R.id.et_number)).setText(" софия ");
        menu.findViewById(R.id.b_search).performClick();
        Activity board = next(menu);
        assertEquals("СОФ", title(board));
        // The board opens on arrivals.
        assertEquals("https://live.bdz.bg/bg/Sofia/arrivals", url(board));
        assertEdgeToEdge(board);

        failPage(board);
        // After a failed load the type buttons stay enabled, so the user can switch or retry.
        assertTrue(board.findViewById(R.id.b_departures).isEnabled());
        tap(board, R.id.b_arrivals);
        finishPage(board, page(BOARD, "07:00|Русе|БВ 2613|Коловоз 1|Закъснение 0 мин."));
        assertEquals("Русе", cell(board, 0, R.id.tv_destination));
        board.findViewById(R.id.b_departures).performClick();
        assertEquals("https://live.bdz.bg/bg/Sofia/departures", url(board));
        // Switching type empties the list before the new page arrives.
        assertEquals(0, rows(board));
        finishPage(board, page(BOARD,
                "08:15&nbsp;ч.|Варна|ПВ 2612|Коловоз 3|Закъснение 5 мин.", "", "Бележка",
                "09:00|Бургас|БВ 8611|Трансбордиране с автобус|Закъснение 10 мин."));
        assertEquals(2, rows(board));
        assertEquals("08:15", cell(board, 0, R.id.tv_time));
        assertEquals("ПВ 2612", cell(board, 0, R.id.tv_train));
        assertEquals("Варна", cell(board, 0, R.id.tv_destination));
        assertEquals("3", cell(board, 0, R.id.tv_place));
        assertEquals("5", cell(board, 0, R.id.tv_late));
        assertEquals("автобус", cell(board, 1, R.id.tv_place));
        assertEquals("10", cell(board, 1, R.id.tv_late));

        ListView list = board.findViewById(R.id.lv_items);
        // Tapping a board row opens the train by its number without the type prefix, so ПВ 2612
        // gives the title 2612.
        list.performItemClick(null, 0, 0);
        Activity train = next(board);
        assertEquals("2612", title(train));

        board.findViewById(R.id.b_arrivals).performClick();
        assertEquals("https://live.bdz.bg/bg/Sofia/arrivals", url(board));
        pull(board);
        // An empty board after a refresh gives the not-found toast.
        finishPage(board, page(BOARD));
        assertEquals(board.getString(R.string.text_notfound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveNoticesFilterAsTyped() throws Exception {
        SearchFullActivity main = launch();
        main.findViewById(R.id.b_live).performClick();
        Activity live = next(main);
        assertEquals("https://www.bdz.bg/bg/live-updates", url(live));
        assertEdgeToEdge(live);
        finishPage(live, page(LIVE, "16.12.2026|Влак 2612 закъснява с 20 минути", "16.12.2026|Ремонт на линията при Мездра"));
        assertEquals(2, rows(live));
        assertEquals("16.12.2026 Ремонт на линията при Мездра", cell(live, 1, R.id.tv_live));

        Toolbar toolbar = live.findViewById(R.id.my_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.item_search).getActionView();
        // Filtering ignores case, so мЕЗДРА matches Мездра. Each row's text joins the date and the
        // notice with a space.
        search.setQuery("мЕЗДРА", false);
        assertEquals(1, rows(live));
        assertEquals("16.12.2026 Ремонт на линията при Мездра", cell(live, 0, R.id.tv_live));
        // An empty query brings back all rows.
        search.setQuery("", false);
        assertEquals(2, rows(live));

        pull(live);
        failPage(live);
        pull(live);
        finishPage(live, page(LIVE, "17.12.2026|Нова бележка"));
        assertEquals(1, rows(live));
    }

    /** A failed request comes back as ERROR: no trains. */
    @Test
    public void failedScraperRequestShowsNoTrains() {
        // With the server stopped, the request comes back as ERROR, and the screen reports no
        // trains although the page itself held a notice.
        server.stop();
        SearchFullActivity main = launch();
        main.findViewById(R.id.b_live).performClick();
        Activity live = next(main);
        finishPage(live, page(LIVE, "16.12.2026|Бележка"));
        assertEquals(live.getString(R.string.text_notrains), ShadowToast.getTextOfLatestToast());
    }
}
