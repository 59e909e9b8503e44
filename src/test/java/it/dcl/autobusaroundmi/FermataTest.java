/*
 * Tests a stop's detail page, its favourite star and timetable, and the favourites list. openStop
 * reaches a stop as a user would: drawer entry, then line row, then stop row, and it starts the
 * DetailFermataActivity that the app asked for. pageTitle reads the title of the page the
 * ViewPager shows. menu returns the toolbar menu once it has been built. Favourites are checked
 * through the database helper as well as on screen.
 */
package it.dcl.autobusaroundmi;

import static it.dcl.autobusaroundmi.AppTestSupport.idleUntil;
import static it.dcl.autobusaroundmi.AppTestSupport.launchHome;
import static it.dcl.autobusaroundmi.AppTestSupport.openDrawerItem;
import static it.dcl.autobusaroundmi.AppTestSupport.openStop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import it.dcl.autobusaroundmi.activities.DetailFermataActivity;
import it.dcl.autobusaroundmi.activities.HomeActivity;
import it.dcl.autobusaroundmi.adapters.DetailFermataPagerAdapter;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.Linea;
import it.dcl.autobusaroundmi.utils.Constants;
import it.dcl.autobusaroundmi.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A stop's pages, its favourite star and timetable, and the favourites list. */
@RunWith(RobolectricTestRunner.class)
public class FermataTest {

    /**
     * The pager creates its page fragments and their views in later looper runs. The wait ensures
     * the current page has a view before its title is read.
     */
    private static String pageTitle(DetailFermataActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        DetailFermataPagerAdapter pages = (DetailFermataPagerAdapter) pager.getAdapter();
        idleUntil(() -> pages.getFragment(pager.getCurrentItem()) != null
                && pages.getFragment(pager.getCurrentItem()).getView() != null);
        View page = pages.getFragment(pager.getCurrentItem()).getView();
        return ((TextView) page.findViewById(R.id.titoloFermata)).getText().toString();
    }

    /**
     * Idles first so the options menu has been inflated onto the toolbar.
     */
    private static Menu menu(DetailFermataActivity activity) {
        idleUntil(() -> true);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void aStopPageSwipesStopByStopAndItsStarSavesAndRemovesTheFavourite() {
        HomeActivity home = launchHome();
        // Line 54, its second stop.
        DetailFermataActivity activity = openStop(home, R.id.navigation_item_4, 2, 1);
        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager opens on the tapped stop, the second one, at index 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("San Babila M1", pageTitle(activity));
        pager.setCurrentItem(2);
        // Moving one page along shows the next stop of the same line.
        assertEquals("Piazza Tricolore", pageTitle(activity));

        DatabaseHelper db = AutobusAroundMIApp.getInstance().getDbHelper();
        Menu menu = menu(activity);
        // Saves the stop of the page now showing, Piazza Tricolore, not the one first opened.
        menu.performIdentifierAction(R.id.salvaPreferita, 0);
        assertEquals(activity.getString(R.string.favourite_saved), ShadowToast.getTextOfLatestToast());
        // The icon switches to the filled star once the stop is saved.
        assertEquals(R.drawable.ic_star_white_24dp,
                shadowOf(menu.findItem(R.id.salvaPreferita).getIcon()).getCreatedFromResId());
        assertEquals(1, db.getFavouriteStops().size());
        assertEquals("Piazza Tricolore", db.getFavouriteStops().get(0).getName());

        // A second tap on the same item removes the favourite and brings back the outlined star.
        menu.performIdentifierAction(R.id.salvaPreferita, 0);
        assertEquals(activity.getString(R.string.favourite_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_star_border_white_24dp,
                shadowOf(menu.findItem(R.id.salvaPreferita).getIcon()).getCreatedFromResId());
        assertEquals(0, db.getFavouriteStops().size());
    }

    @Test
    public void theTimetableAsksThenOpensThePdfOrTheNordEstPageForZLines() {
        HomeActivity home = launchHome();
        DetailFermataActivity activity = openStop(home, R.id.navigation_item_4, 2, 1);
        menu(activity).performIdentifierAction(R.id.visualizzaPdf, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The timetable asks for confirmation first; nothing starts before the positive button.
        assertEquals(activity.getString(R.string.view_stop_timetable_pdf), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(pdf.toString(), "application/pdf", pdf.getType());
        assertTrue(pdf.getDataString(), pdf.getDataString().endsWith("/timetables/54_11202.pdf"));
        // Without an app that opens PDFs the page stays as it is.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Clears the earlier intent, so the null below can only mean that no activity was started.
        shadowOf(activity).clearNextStartedActivities();
        menu(activity).performIdentifierAction(R.id.visualizzaPdf, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Turns the check back off, so later starts are not refused for lack of a handler.
        shadowOf(activity.getApplication()).checkActivities(false);

        // Z203, the second extra-urban line.
        DetailFermataActivity zLine = openStop(home, R.id.navigation_item_5, 1, 0);
        menu(zLine).performIdentifierAction(R.id.visualizzaPdf, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        // For a Z line the timetable opens a web page instead of a PDF.
        assertEquals("https://www.nordesttrasporti.it/orari/", shadowOf(zLine).getNextStartedActivity().getDataString());
    }

    @Test
    public void theFavouritesListOpensAStopAndRemovesOneAfterAsking() {
        HomeActivity home = launchHome();
        DatabaseHelper db = AutobusAroundMIApp.getInstance().getDbHelper();
        Linea linea = db.getUrbanLines().get(1);
        Fermata fermata = db.getStopsOfLine(linea).get(3);
        // Saved through the database helper, without using the star on a stop page.
        db.saveFavouriteStop(fermata, linea);
        openDrawerItem(home, R.id.navigation_item_4);
        openDrawerItem(home, R.id.navigation_item_1);

        ListView list = home.findViewById(R.id.lista_fermate);
        idleUntil(() -> list.getAdapter() != null);
        View row = list.getAdapter().getView(0, null, list);
        // The row shows, one per line, the stop's name, the line number and the line's direction.
        assertEquals("Piazza Abbiategrasso\n15\nDuomo - Rozzano\n", AppTestSupport.screenText(row));
        // Tapping the row itself opens the stop, passing the Fermata as an extra whose number is
        // 3.
        row.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Integer.valueOf(3), ((Fermata) intent.getSerializableExtra(Constants.FERMATA)).getNumber());

        // The delete icon inside the row asks before removing anything.
        row.findViewById(R.id.cancellaPreferita).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.remove_favourite_stop), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        assertEquals(0, db.getFavouriteStops().size());
        // With the last favourite removed, the empty message shows and the list is gone.
        assertEquals(View.VISIBLE, home.findViewById(R.id.nessunaFermataPreferita).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
