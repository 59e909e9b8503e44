package it.dcl.autobusaroundmi;

import static it.dcl.autobusaroundmi.AppTestSupport.clickRow;
import static it.dcl.autobusaroundmi.AppTestSupport.dialogMessage;
import static it.dcl.autobusaroundmi.AppTestSupport.idleUntil;
import static it.dcl.autobusaroundmi.AppTestSupport.launchHome;
import static it.dcl.autobusaroundmi.AppTestSupport.openDrawerItem;
import static it.dcl.autobusaroundmi.AppTestSupport.openStop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import backend.BackendServer;

import it.dcl.autobusaroundmi.activities.DetailFermataActivity;
import it.dcl.autobusaroundmi.activities.HomeActivity;

import java.time.LocalTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** A stop page shows the waiting times that the backend computes. */
@RunWith(RobolectricTestRunner.class)
public class WaitingTimeTest {
    /**
     * A JUnit rule, so the server clock is set afresh around each test.
     */
    @Rule
    public final TestRule clock = AppTestSupport.serverAt(LocalTime.of(8, 0));


    /** Opens line 94 from the urban list (1, 15, 54, 90, 94, N25) and the stop at that position. */
    private static DetailFermataActivity openStopOfLine94(int position) {
        return openStop(launchHome(), R.id.navigation_item_4, 4, position);
    }

    private static TextView waitingTime(DetailFermataActivity activity) {
        // The view may not exist yet when the page opens, so the wait checks for null before
        // checking visibility.
        idleUntil(() -> activity.findViewById(R.id.tempoAttesa) != null
                && activity.findViewById(R.id.tempoAttesa).getVisibility() == View.VISIBLE);
        return activity.findViewById(R.id.tempoAttesa);
    }

    @Test
    public void aStopPageShowsTheLineWaitingTimeAndTheOtherLinesThenRefreshes() throws Exception {
        // San Babila, the sixth stop of 94, also served by 54 and the night line N25.
        DetailFermataActivity activity = openStopOfLine94(5);
        assertEquals("San Babila M1", ((TextView) activity.findViewById(R.id.titoloFermata)).getText().toString());
        assertEquals("in arrivo", waitingTime(activity).getText().toString());
        TableLayout others = activity.findViewById(R.id.tableLayout);
        String table = AppTestSupport.screenText(others);
        // Screen text puts each cell on its own line, so a line number is followed by its time.
        assertTrue(table, table.contains("54\n2 min\n"));
        assertTrue(table, table.contains("N25\nnessun.\n"));

        Thread.sleep(1100);
        // The server clock moves three minutes on, and the refresh below must then show the new
        // time.
        BackendServer.now = LocalTime.of(8, 3);
        // The menu item's handler is called directly with a fake item, rather than by opening the
        // menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.aggiorna));
        idleUntil(() -> waitingTime(activity).getText().toString().equals("2 min"));
    }

    @Test
    public void afterARotationRefreshStillReachesTheShownPage() throws Exception {
        HomeActivity home = launchHome();
        openDrawerItem(home, R.id.navigation_item_4);
        clickRow(home.findViewById(R.id.lista_linee), 4);
        clickRow(home.findViewById(android.R.id.list), 5);
        // The detail activity is built from the intent that the list click asked home to start, as
        // Robolectric does not start it by itself.
        ActivityController<DetailFermataActivity> controller = Robolectric.buildActivity(DetailFermataActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // A rotation before the refresh, so the refresh must reach the recreated instance rather
        // than the first one.
        controller.recreate();
        DetailFermataActivity activity = controller.get();
        assertEquals("in arrivo", waitingTime(activity).getText().toString());

        Thread.sleep(1100);
        BackendServer.now = LocalTime.of(8, 3);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.aggiorna));
        idleUntil(() -> waitingTime(activity).getText().toString().equals("2 min"));
    }

    @Test
    public void suburbanStopsAskForNoWaitingTime() {
        // Drawer item 6, first line, third stop (0-based positions 0 and 2).
        DetailFermataActivity activity = openStop(launchHome(), R.id.navigation_item_6, 0, 2);
        idleUntil(() -> activity.findViewById(R.id.tempoAttesaString) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.tempoAttesaString).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.aggiornando).getVisibility());
        // No waiting-time request is made, so no error dialog is shown.
        assertNull(dialogMessage());
    }

    @Test
    public void withTheServerStoppedTheErrorShowsOnceInFiveSeconds() {
        // Stopped before the page opens, so the first waiting-time request already fails.
        BackendServer.stop();
        DetailFermataActivity activity = openStopOfLine94(1);
        idleUntil(() -> activity.getString(R.string.error_waiting_time).equals(dialogMessage()));
        // Dismissed so the later checks only see dialogs that appear after this point.
        ShadowDialog.getLatestDialog().dismiss();

        // The next page fails as well, within the five seconds: no second dialog.
        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        idleUntil(() -> true);
        // The count is taken after the page change, so the refresh below is shown to add no
        // dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.aggiorna));
        idleUntil(() -> true);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertNull(dialogMessage());
    }
}
