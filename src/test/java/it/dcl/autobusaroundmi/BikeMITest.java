/*
 * Exercises the BikeMI station list, with the replacement server's clock set to 09:00 for every
 * test. openBikeMI opens the drawer entry and waits until the downloaded list is showing. row
 * reads one row as its texts, one per line. The tests cover the station counts and a station's
 * page, the timeout dialog when the server is down, and a refresh served from data already
 * downloaded.
 */
package it.dcl.autobusaroundmi;

import static it.dcl.autobusaroundmi.AppTestSupport.clickRow;
import static it.dcl.autobusaroundmi.AppTestSupport.dialogMessage;
import static it.dcl.autobusaroundmi.AppTestSupport.idleUntil;
import static it.dcl.autobusaroundmi.AppTestSupport.launchHome;
import static it.dcl.autobusaroundmi.AppTestSupport.openDrawerItem;
import static it.dcl.autobusaroundmi.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import it.dcl.autobusaroundmi.activities.DetailFermataActivity;
import it.dcl.autobusaroundmi.activities.HomeActivity;

import java.time.Duration;
import java.time.LocalTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** BikeMI stations with their bikes, free stalls and e-bikes. */
@RunWith(RobolectricTestRunner.class)
public class BikeMITest {
    /**
     * Before each test it sets the server clock, so the counts below are fixed. After each test it
     * starts the server again, so a stop made in one test does not carry into the next.
     */
    @Rule
    public final TestRule clock = AppTestSupport.serverAt(LocalTime.of(9, 0));


    private static ListView openBikeMI(HomeActivity home) {
        openDrawerItem(home, R.id.navigation_item_8);
        ListView list = home.findViewById(android.R.id.list);
        // The list becomes visible and gets an adapter only after the download, so both conditions
        // are awaited.
        idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        return list;
    }

    private static String row(ListView list, int position) {
        // A null convertView builds a fresh row. A label and its value therefore come out as
        // separate lines, as in "Bici:\n8".
        return AppTestSupport.screenText(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void theStationsShowTheirCountsAndAStationPageToo() {
        HomeActivity home = launchHome();
        ListView list = openBikeMI(home);
        // One row for each station the server sends at 09:00.
        assertEquals(6, list.getAdapter().getCount());
        // At nine, the first station (24 stalls) has 8 bikes, 2 of them electric; the last one
        // sends no e-bike data.
        assertEquals("Arco della Pace\nBici:\n8\nStalli liberi:\n16\nBici elettriche:\n2\n", row(list, 0));
        assertEquals("San Babila\nBici:\n16\nStalli liberi:\n6\nBici elettriche:\n0\n", row(list, 5));

        // clickRow first waits until the adapter has a row at that position, and then taps it.
        clickRow(list, 2);
        DetailFermataActivity station = startNext(home, DetailFermataActivity.class);
        idleUntil(() -> station.findViewById(R.id.bikesValue) != null);
        assertEquals("Duomo", ((TextView) station.findViewById(R.id.titoloFermata)).getText().toString());
        // The station page shows the counts of the third row (position 2), Duomo: 10 bikes and 20
        // free stalls.
        assertEquals("10", ((TextView) station.findViewById(R.id.bikesValue)).getText().toString());
        assertEquals("20", ((TextView) station.findViewById(R.id.stallsValue)).getText().toString());
    }

    @Test
    public void withTheServerStoppedTheErrorShows() {
        HomeActivity home = launchHome();
        // Stopped before the drawer entry is tapped, so the very first download fails.
        BackendServer.stop();
        openDrawerItem(home, R.id.navigation_item_8);
        // dialogMessage returns null until an error dialog is showing, so the wait ends only when
        // the timeout message appears.
        idleUntil(() -> home.getString(R.string.error_timeout).equals(dialogMessage()));
    }

    @Test
    public void aRefreshWithinFiveMinutesUsesTheValuesAlreadyDownloaded() {
        HomeActivity home = launchHome();
        ListView list = openBikeMI(home);
        // Stopped after the first download, so the refresh below can show values only if it does
        // not contact the server.
        BackendServer.stop();

        // Calls the fragment's handler directly with a fake menu item, without going through the
        // toolbar.
        home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .onOptionsItemSelected(new RoboMenuItem(R.id.aggiorna));
        // The list hides as soon as the refresh starts, before any looper run.
        assertEquals(View.INVISIBLE, list.getVisibility());
        // The cached values show after the short pretend download, with no error.
        idleUntil(() -> {
            // A plain idle does not advance the looper clock. Moving it 500 ms on each pass lets
            // the delayed task run that shows the list again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return list.getVisibility() == View.VISIBLE;
        });
        assertEquals("Arco della Pace\nBici:\n8\nStalli liberi:\n16\nBici elettriche:\n2\n", row(list, 0));
        assertNull(dialogMessage());
    }
}
