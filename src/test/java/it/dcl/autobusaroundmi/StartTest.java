/*
 * Robolectric tests of how `HomeActivity` starts. On the first launch of a version it copies the
 * bundled database to "atm2.db" while a loading layout shows, then builds the drawer home screen,
 * shows a what's-new dialog once, and records the version in shared preferences. The tests also
 * cover pressing back and rotating while still loading, keeping the chosen drawer screen across a
 * rotation, skipping the loading path on later launches, and keeping saved favourites when a newer
 * version copies the database again. `startHeldBack` holds the database helper's lock while the
 * activity is set up, so the background copy cannot finish before the loading state is checked.
 */
package it.dcl.autobusaroundmi;

import static it.dcl.autobusaroundmi.AppTestSupport.idleUntil;
import static it.dcl.autobusaroundmi.AppTestSupport.launchHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import it.dcl.autobusaroundmi.activities.HomeActivity;
import it.dcl.autobusaroundmi.fragments.ListaLineeFragment;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.Linea;
import it.dcl.autobusaroundmi.utils.DatabaseHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The first launch of a version copies the database and shows what is new. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchCopiesTheDatabaseThenShowsWhatsNewAndTheFavourites() {
        AutobusAroundMIApp app = AutobusAroundMIApp.getInstance();
        // Each Robolectric test starts with fresh app storage, so the database has not been copied
        // yet.
        assertFalse(app.getDatabasePath("atm2.db").exists());

        HomeActivity activity = startHeldBack();
        // The loading text shows because the copy is held back by the lock in `startHeldBack`.
        assertTrue(AppTestSupport.screenText(activity).contains(activity.getString(R.string.loading)));

        // The lock was released when `startHeldBack` returned, so the copy can now finish and the
        // home screen get built.
        idleUntil(() -> activity.findViewById(R.id.nav_drawer) != null);
        assertTrue(app.getDatabasePath("atm2.db").exists());
        // The copied database holds six urban lines: 1, 15, 54, 90, 94 and N25.
        assertEquals(6, app.getDbHelper().getUrbanLines().size());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppTestSupport.screenText(dialog.getWindow().getDecorView()).contains("Novità della versione 3.11.1"));

        idleUntil(() -> activity.findViewById(R.id.nessunaFermataPreferita) != null);
        assertEquals("Fermate preferite", activity.getTitle().toString());
        TextView noFavourites = activity.findViewById(R.id.nessunaFermataPreferita);
        assertEquals(View.VISIBLE, noFavourites.getVisibility());
        // The default of true makes the check fail if the flag for the current version was never
        // written. After the first launch it must be stored as false.
        assertFalse(app.getSharedPref().getBoolean(activity.getString(R.string.app_version), true));
    }

    /**
     * Starts HomeActivity while the database helper is held, so its background copy waits
     * (SQLiteOpenHelper locks itself) and the loading layout can be seen.
     */
    private static HomeActivity startHeldBack() {
        synchronized (AutobusAroundMIApp.getInstance().getDbHelper()) {
            HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // A null drawer shows the home layout has not been built while the copy is held back.
            assertNull(activity.findViewById(R.id.nav_drawer));
            // Returning leaves the synchronized block and releases the lock, which lets the
            // held-back copy continue.
            return activity;
        }
    }

    @Test
    public void whileLoadingBackWaitsAndARotationBuildsTheHomeScreenOnceInTheNewWindow() {
        ActivityController<HomeActivity> controller;
        HomeActivity loading;
        synchronized (AutobusAroundMIApp.getInstance().getDbHelper()) {
            controller = Robolectric.buildActivity(HomeActivity.class).setup();
            loading = controller.get();
            // Back is swallowed while loading, so the activity does not finish partway through the
            // copy.
            loading.onBackPressed();
            assertFalse(loading.isFinishing());
            // The rotation happens while the lock is still held, so the copy cannot finish in the
            // old window first.
            controller.recreate();
        }
        HomeActivity activity = controller.get();
        idleUntil(() -> activity.findViewById(R.id.nessunaFermataPreferita) != null);
        // The old instance never builds the home screen, and the what's-new dialog is shown only
        // once across both instances.
        assertNull(loading.findViewById(R.id.nav_drawer));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(0).isChecked());
    }

    @Test
    public void aRotationKeepsTheChosenScreenItsTitleAndItsDrawerEntry() {
        // A first launch is done beforehand so the copy has already happened, and the next
        // activity builds its home screen at once.
        launchHome();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // `navigation_item_4` is menu index 3, which is why item 3 must be checked after the
        // rotation.
        AppTestSupport.openDrawerItem(controller.get(), R.id.navigation_item_4);
        controller.recreate();
        HomeActivity activity = controller.get();
        idleUntil(() -> true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ListaLineeFragment);
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(3).isChecked());
        assertEquals("Linee urbane", activity.getTitle().toString());
    }

    @Test
    public void nextLaunchGoesStraightToTheHomeScreen() {
        launchHome();
        // The dialogs shown so far are counted, so that the next launch can be shown to add none.
        int dialogs = ShadowDialog.getShownDialogs().size();

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // No loading layout: the home screen is built at once.
        assertNotNull(again.findViewById(R.id.nav_drawer));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aNewVersionCopiesTheDatabaseAgainAndKeepsTheFavourites() {
        HomeActivity activity = launchHome();
        DatabaseHelper db = AutobusAroundMIApp.getInstance().getDbHelper();
        Linea linea = db.getUrbanLines().get(0);
        Fermata fermata = db.getStopsOfLine(linea).get(2);
        // A positive return stands for the saved row.
        assertTrue(db.saveFavouriteStop(fermata, linea) > 0);
        // Every line name is overwritten, so that finding the original name again later proves the
        // database was copied anew.
        db.getWritableDatabase().execSQL("update linee set nome = 'vecchio nome'");

        // The stored flags know only an older version.
        SharedPreferences prefs = AutobusAroundMIApp.getInstance().getSharedPref();
        // Removing the current version's flag and marking an older one as seen makes the next
        // start treat this as a new version. `commit` writes the change before the activity
        // starts.
        prefs.edit().remove(activity.getString(R.string.app_version)).putBoolean("3.11.0", false).commit();
        // Held back, like a first launch, so the copy runs in the background before the checks
        // below.
        HomeActivity next = startHeldBack();
        idleUntil(() -> next.findViewById(R.id.nav_drawer) != null);

        assertEquals(linea.getName(), db.getUrbanLines().get(0).getName());
        List<Fermata> favourites = db.getFavouriteStops();
        // Exactly one favourite must survive the new copy, with the same stop and line as before.
        assertEquals(1, favourites.size());
        assertEquals(fermata.getStopCode(), favourites.get(0).getStopCode());
        assertEquals(linea.getNumber(), favourites.get(0).getLine().getNumber());
    }
}
