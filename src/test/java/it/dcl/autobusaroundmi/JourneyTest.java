/*
 * Drives the route planner under Robolectric: typing into the start and end place fields, picking
 * suggestions, then opening ShowRouteActivity for the chosen pair. The helpers move the main
 * looper past the typing pause, wait until the spinner hides and the adapter has rows, then open
 * the dropdown by hand. A route is read both as list rows and as map markers and polylines. The
 * error cases stop BackendServer or pass a place with no coordinates, then check which dialog
 * appears and that its button closes the screen.
 */
package it.dcl.autobusaroundmi;

import static it.dcl.autobusaroundmi.AppTestSupport.dialogMessage;
import static it.dcl.autobusaroundmi.AppTestSupport.idleUntil;
import static it.dcl.autobusaroundmi.AppTestSupport.launchHome;
import static it.dcl.autobusaroundmi.AppTestSupport.openDrawerItem;
import static it.dcl.autobusaroundmi.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import backend.BackendServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import it.dcl.autobusaroundmi.activities.HomeActivity;
import it.dcl.autobusaroundmi.activities.ShowRouteActivity;
import it.dcl.autobusaroundmi.model.Place;
import it.dcl.autobusaroundmi.utils.Constants;
import it.dcl.autobusaroundmi.utils.DelayAutoCompleteTextView;

import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Place search as you type, then the route between two places. */
@RunWith(RobolectricTestRunner.class)
public class JourneyTest {
    @Rule
    public final TestRule clock = AppTestSupport.serverAt(LocalTime.of(9, 0));


    /** Types into a place field and waits for the dropdown of matching places. */
    private static DelayAutoCompleteTextView type(HomeActivity home, int field, String text) {
        DelayAutoCompleteTextView view = home.findViewById(field);
        view.requestFocus();
        view.setText(text);
        View loading = home.findViewById(field == R.id.startPlace ? R.id.startPlaceLoading : R.id.endPlaceLoading);
        // The search waits for a pause in typing, then the spinner shows until the places arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // Waits for both the hidden spinner and at least one row, so the rows that callers read
        // come from the finished search.
        idleUntil(() -> loading.getVisibility() == View.GONE && view.getAdapter().getCount() > 0);
        // Robolectric reports the activity's window as gone, so the framework keeps the dropdown
        // closed: it is opened here as the device would.
        view.showDropDown();
        return view;
    }

    /** Taps a place in the open dropdown. */
    private static void choose(DelayAutoCompleteTextView view, int position) {
        // Takes the latest list popup recorded by the shadow application, which is the dropdown
        // that type just opened. The row view is built from the adapter and passed to
        // performItemClick, so the field's item listener receives the chosen place.
        ListView dropdown = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        dropdown.performItemClick(dropdown.getAdapter().getView(position, null, dropdown), position, position);
    }

    private static String row(DelayAutoCompleteTextView view, int position) {
        // Builds the row fresh from the adapter, with no parent, and returns its visible text as
        // joined by AppTestSupport.screenText.
        return AppTestSupport.screenText(view.getAdapter().getView(position, null, null));
    }

    private static int icon(DelayAutoCompleteTextView view, int position) {
        View row = view.getAdapter().getView(position, null, null);
        // The drawable's shadow gives the resource id it was created from, so icons are compared
        // as R.drawable constants rather than as images.
        return shadowOf(((ImageView) row.findViewById(R.id.place_icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Runs the whole user path: open the planner, take the first match for both fields, optionally
     * stop the server, press search, then return the ShowRouteActivity that the press started. The
     * server is stopped only after both places are chosen, because the place searches need it.
     */
    private static ShowRouteActivity searchScalaToRozzano(boolean serverUp) {
        HomeActivity home = launchHome();
        openDrawerItem(home, R.id.navigation_item_2);
        assertEquals("Calcola percorso", home.getTitle().toString());
        choose(type(home, R.id.startPlace, "Teatro"), 0);
        choose(type(home, R.id.endPlace, "Rozzano"), 0);
        if (!serverUp) {
            BackendServer.stop();
        }
        home.findViewById(R.id.cercaPercorso).performClick();
        return startNext(home, ShowRouteActivity.class);
    }

    @Test
    public void typingShowsTheMatchingPlacesWithTheirOriginAndLines() {
        HomeActivity home = launchHome();
        openDrawerItem(home, R.id.navigation_item_2);
        DelayAutoCompleteTextView start = type(home, R.id.startPlace, "babila");
        // One match comes back, and its row shows the name, the lines that serve it, and the
        // street with the stop code, beside a bus-line icon. The later queries check a street and
        // a generic place, each with its own icon.
        assertEquals(1, start.getAdapter().getCount());
        assertEquals("San Babila M1\nLinee: 54, 94, N25\nCorso Venezia, 11202\n", row(start, 0));
        assertEquals(R.drawable.place_busline, icon(start, 0));

        DelayAutoCompleteTextView end = type(home, R.id.endPlace, "Buenos");
        assertEquals("Corso Buenos Aires\nCorso Buenos Aires\n", row(end, 0));
        assertEquals(R.drawable.place_street, icon(end, 0));
        end = type(home, R.id.endPlace, "Sforzesco");
        assertEquals("Castello Sforzesco\nPiazza Castello\n", row(end, 0));
        assertEquals(R.drawable.place_marker, icon(end, 0));
        // A stop that no line serves now.
        end = type(home, R.id.endPlace, "Fontana");
        assertEquals("Piazza Fontana\n", row(end, 0));
    }

    @Test
    public void aFailedPlaceSearchSaysSo() {
        HomeActivity home = launchHome();
        openDrawerItem(home, R.id.navigation_item_2);
        // The server is stopped after the screen is up but before typing, so the search itself
        // times out; the timeout message is read from the dialog and no suggestion is left in the
        // adapter.
        BackendServer.stop();
        DelayAutoCompleteTextView start = home.findViewById(R.id.startPlace);
        start.setText("Duomo");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        idleUntil(() -> home.getString(R.string.error_timeout).equals(dialogMessage()));
        assertEquals(0, start.getAdapter().getCount());
    }

    @Test
    public void withoutAChosenPlaceTheSearchAsksForOne() {
        HomeActivity home = launchHome();
        openDrawerItem(home, R.id.navigation_item_2);
        // Only the start place is chosen, so pressing search shows the choose-places toast and
        // starts no activity.
        choose(type(home, R.id.startPlace, "Duomo"), 0);
        home.findViewById(R.id.cercaPercorso).performClick();
        assertEquals(home.getString(R.string.choose_places), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    private static GoogleMap map(ShowRouteActivity route) {
        // The tests rely on the getMapAsync callback having run before it returns; if it had not,
        // the one-slot array would still hold null.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) route.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    @Test
    public void theRouteListsItsPartsAndTheMapItemSwitchesToTheMapAndBack() {
        ShowRouteActivity route = searchScalaToRozzano(true);
        ListView list = route.findViewById(android.R.id.list);
        // The rows appear only once the route has arrived, so the test waits for the adapter
        // before counting the three parts.
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // Walk from the theatre to Duomo, tram 15 to Rozzano, where the stop is the destination.
        assertEquals("Via Filodrammatici 2\nPercorri\n386 m\narriva alla fermata: \nDuomo M1 M3\nin Piazza del Duomo\n"
                + "Tempo:\n 40 min\nDistanza:\n 9637m\n", AppTestSupport.screenText(list.getAdapter().getView(0, null, list)));
        assertEquals("Prendi la linea\n15\n(ogni\n9 min)\nscendi alla fermata: \nRozzano Via Guido Rossa\nin Via Guido Rossa\n",
                AppTestSupport.screenText(list.getAdapter().getView(1, null, list)));
        assertEquals("Percorri\n0 m\nArrivo:\nVia Guido Rossa 11604\n",
                AppTestSupport.screenText(list.getAdapter().getView(2, null, list)));

        shadowOf(route.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Menu menu = ((Toolbar) route.findViewById(R.id.toolbar)).getMenu();
        // The toolbar's toggle item swaps the list for the map container; idling lets the map be
        // drawn before its markers are read.
        menu.performIdentifierAction(R.id.toggle_map, 0);
        idleUntil(() -> true);
        assertEquals(View.VISIBLE, route.findViewById(R.id.rl_map).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        GoogleMap map = map(route);
        // Start, the stop where the tram is taken, the stop of the last part and the end.
        assertEquals(4, map.getMarkers().size());
        // Markers are in the order start, boarding stop, last part's stop, end, so the first and
        // last carry the start and end icons. Of the three polylines, the second is the tram part
        // with its five points.
        assertEquals(R.drawable.ic_marker_start, map.getMarkers().get(0).getIcon().resourceId);
        assertEquals(R.drawable.ic_marker_end, map.getMarkers().get(3).getIcon().resourceId);
        assertEquals(3, map.getPolylines().size());
        assertEquals(5, map.getPolylines().get(1).getPoints().size());

        // The first back only closes the map and shows the list again; a second back finishes the
        // activity.
        route.onBackPressed();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, route.findViewById(R.id.rl_map).getVisibility());
        route.onBackPressed();
        assertTrue(route.isFinishing());
    }

    /**
     * Builds the Intent that ShowRouteActivity reads: both places, transport type, route type and
     * departure time, each under its Constants key.
     */
    private static Intent routeIntent(Place start, Place end) {
        return new Intent(RuntimeEnvironment.getApplication(), ShowRouteActivity.class)
                .putExtra(Constants.START_PLACE, start).putExtra(Constants.END_PLACE, end).putExtra(Constants.TYPE_OF_TRANSPORT, "ALL")
                .putExtra(Constants.TYPE_OF_ROUTE, "FASTER").putExtra(Constants.WHEN, "2026-12-12T09:00");
    }

    private static Place place(String name, String latitude, String longitude) {
        // Sets only the name and the coordinates, as strings; null coordinates give a place the
        // server cannot route, as the last test uses.
        Place place = new Place();
        place.setName(name);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        return place;
    }

    @Test
    public void beforeTheRouteArrivesTheMapWaitsAndLeavingClosesTheProgress() {
        launchHome();
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask is parked in held instead of run, so the route request stays pending
        // while the screen is checked.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityController<ShowRouteActivity> controller = Robolectric.buildActivity(ShowRouteActivity.class,
                routeIntent(place("Teatro alla Scala", "45.4674", "9.1895"), place("Darsena", "45.4520", "9.1760"))).setup();
        ShowRouteActivity route = controller.get();
        ((Toolbar) route.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toggle_map, 0);
        assertEquals(View.VISIBLE, route.findViewById(android.R.id.list).getVisibility());

        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Tearing the activity down while the request is pending must dismiss the progress dialog.
        // The held tasks are then run, so a result that arrives after destroy must not throw.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        held.forEach(Runnable::run);
        idleUntil(() -> true);
    }

    @Test
    public void anUnreachableServerShowsItsDialogAndClosesTheScreen() {
        // The search runs with the server stopped, so the route request times out; pressing the
        // dialog's neutral button closes the screen.
        ShowRouteActivity route = searchScalaToRozzano(false);
        idleUntil(() -> route.getString(R.string.error_timeout).equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleUntil(route::isFinishing);
    }

    @Test
    public void aPlaceWithoutCoordinatesGetsTheServerErrorDialog() throws Exception {
        launchHome();
        Place nowhere = place("Da nessuna parte", null, null);
        // The activity is built straight from an Intent, skipping the place search. A place with
        // no coordinates draws the status-code error rather than the timeout.
        ShowRouteActivity route = Robolectric.buildActivity(ShowRouteActivity.class, routeIntent(nowhere, nowhere)).setup().get();
        idleUntil(() -> route.getString(R.string.error_status_code).equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleUntil(route::isFinishing);
    }
}
