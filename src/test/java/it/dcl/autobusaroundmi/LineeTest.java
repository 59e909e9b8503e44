/*
 * Checks the drawer's line lists, a line's stop list and its alternative route, the merged
 * two-branch metro layout, and back navigation between these screens. The lines helper opens a
 * drawer item and waits for the adapter, and rows are built straight from the adapter so their
 * text and drawables can be read. The last test reads DatabaseHelper directly to show how the
 * whole-line stop list becomes the shown list, with double stops merged and junctions marked.
 */
package it.dcl.autobusaroundmi;

import static it.dcl.autobusaroundmi.AppTestSupport.clickRow;
import static it.dcl.autobusaroundmi.AppTestSupport.dialogMessage;
import static it.dcl.autobusaroundmi.AppTestSupport.idleUntil;
import static it.dcl.autobusaroundmi.AppTestSupport.launchHome;
import static it.dcl.autobusaroundmi.AppTestSupport.openDrawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import it.dcl.autobusaroundmi.activities.HomeActivity;
import it.dcl.autobusaroundmi.fragments.DetailLineaAlternativaFragment;
import it.dcl.autobusaroundmi.fragments.DetailLineaFragment;
import it.dcl.autobusaroundmi.fragments.ListaLineeFragment;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.Linea;
import it.dcl.autobusaroundmi.model.TypeOfJunction;
import it.dcl.autobusaroundmi.utils.Constants;
import it.dcl.autobusaroundmi.utils.DatabaseHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The line lists, a line's stops, its alternative route, and back. */
@RunWith(RobolectricTestRunner.class)
public class LineeTest {

    private static ListView lines(HomeActivity home, int item) {
        // Opening a drawer item replaces the content fragment; the list is returned only once its
        // adapter has been set.
        openDrawerItem(home, item);
        ListView list = home.findViewById(R.id.lista_linee);
        idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static int background(View row, int id) {
        // Returns the resource id that the row's background was created from, which identifies the
        // circle or badge chosen for a line.
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Menu toolbarMenu(HomeActivity home) {
        // Idling first lets the fragment's menu changes land before the items are read.
        idleUntil(() -> true);
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void eachListShowsItsLinesAndOnlyMetroAndSuburbanShowTheirMap() {
        HomeActivity home = launchHome();
        ListView urban = lines(home, R.id.navigation_item_4);
        assertEquals("Linee urbane", home.getTitle().toString());
        assertEquals(6, urban.getAdapter().getCount());
        assertEquals("90\nLotto - Viale Romagna - Lotto (circolare)\n", AppTestSupport.screenText(row(urban, 3)));
        assertEquals(R.drawable.circle_blu, background(row(urban, 3), R.id.numeroLinea));
        assertFalse(toolbarMenu(home).findItem(R.id.reteATM).isVisible());

        ListView extraUrban = lines(home, R.id.navigation_item_5);
        assertEquals("222\nComasina M3 - Paderno Dugnano\nZ203\nSesto FS - Monza FS\n",
                AppTestSupport.screenText(row(extraUrban, 0)) + AppTestSupport.screenText(row(extraUrban, 1)));

        ListView metro = lines(home, R.id.navigation_item_7);
        assertEquals(5, metro.getAdapter().getCount());
        assertEquals(R.drawable.m3, background(row(metro, 2), R.id.numeroLinea));
        Menu menu = toolbarMenu(home);
        assertTrue(menu.findItem(R.id.reteATM).isVisible());
        assertFalse(menu.findItem(R.id.reteSuburbani).isVisible());
        menu.performIdentifierAction(R.id.reteATM, 0);
        Intent pdf = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getDataString().endsWith("metroATM.pdf"));

        ListView suburban = lines(home, R.id.navigation_item_6);
        assertEquals(R.drawable.mxp, background(row(suburban, 0), R.id.numeroLinea));
        assertEquals(R.drawable.s5, background(row(suburban, 3), R.id.numeroLinea));
        assertTrue(toolbarMenu(home).findItem(R.id.reteSuburbani).isVisible());
    }

    @Test
    public void aLineShowsItsStopsOnTheTrackAndBackReturnsToTheList() {
        HomeActivity home = launchHome();
        clickRow(lines(home, R.id.navigation_item_4), 3);
        Fragment detail = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(detail instanceof DetailLineaFragment);
        ListView stops = home.findViewById(android.R.id.list);
        assertEquals(6, stops.getAdapter().getCount());
        assertEquals("Lotto M1\n", AppTestSupport.screenText(row(stops, 0)));
        // Night line 90: the track is blue, from its first stop to its last.
        assertEquals(R.drawable.linea_end_notturna, image(row(stops, 0), R.id.row_icon));
        assertEquals(R.drawable.linea_notturna, image(row(stops, 2), R.id.row_icon));
        assertEquals(R.drawable.linea_start_notturna, image(row(stops, 5), R.id.row_icon));
        // 90 has no alternative route.
        assertNull(toolbarMenu(home).findItem(R.id.percorso_alternativo));

        // The first back pops the detail and returns to the list; a second back on the list asks
        // for exit in a dialog rather than closing.
        home.onBackPressed();
        idleUntil(() -> true);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ListaLineeFragment);
        home.onBackPressed();
        idleUntil(() -> true);
        assertEquals(home.getString(R.string.exitMessage), dialogMessage());
    }

    @Test
    public void theAlternativeRouteShowsItsOwnStops() {
        HomeActivity home = launchHome();
        // Row 2 has an alternative route, so the toolbar offers it. Choosing that item pushes
        // DetailLineaAlternativaFragment with its own stops and title, and back returns to the
        // line's main detail.
        clickRow(lines(home, R.id.navigation_item_4), 2);
        ListView stops = home.findViewById(android.R.id.list);
        assertEquals(R.drawable.linea, image(row(stops, 1), R.id.row_icon));
        toolbarMenu(home).performIdentifierAction(R.id.percorso_alternativo, 0);
        idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof DetailLineaAlternativaFragment);
        ListView alternative = home.findViewById(android.R.id.list);
        idleUntil(() -> alternative.getAdapter() != null);
        assertEquals("Via Morgagni\n", AppTestSupport.screenText(row(alternative, 2)));
        assertEquals("Largo Augusto - Lambrate FS (via Morgagni)",
                ((TextView) home.findViewById(R.id.nomeLinea)).getText().toString());

        home.onBackPressed();
        idleUntil(() -> true);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DetailLineaFragment);
    }

    @Test
    public void metroStopsShowTheSecondBranchBesideTheDoubleStopsAndTheJunctions() {
        HomeActivity home = launchHome();
        clickRow(lines(home, R.id.navigation_item_7), 0);
        ListView stops = home.findViewById(android.R.id.list);
        idleUntil(() -> stops.getAdapter() != null);
        // M1: ten stops to Pagano, five rows of two branches, then Molino Dorino and Rho Fiera.
        assertEquals(17, stops.getAdapter().getCount());
        // Row 9 carries the bridge where the branches split, and rows 10 to 14 each hold two stops
        // with a second track image. Row 15 carries the bridge where the branches meet again, and
        // row 16 is the end.
        assertEquals(R.drawable.linea_start_metro_red, image(row(stops, 0), R.id.line_img));
        assertEquals(R.drawable.linea_bridge_r, image(row(stops, 9), R.id.line_img));
        View pair = row(stops, 10);
        assertEquals("Buonarroti", ((TextView) pair.findViewById(R.id.stopName)).getText().toString());
        assertEquals("Wagner", ((TextView) pair.findViewById(R.id.stopName2)).getText().toString());
        assertEquals(R.drawable.linea_red, image(pair, R.id.line_img2));
        assertEquals(R.drawable.linea_bridge_up_r, image(row(stops, 15), R.id.line_img));
        assertEquals(R.drawable.linea_end_metro_red, image(row(stops, 16), R.id.line_img));

        // A stop name opens its page, here the second branch's.
        pair.findViewById(R.id.stopName2).performClick();
        // Tapping stopName2 starts the stop page with the second branch's Fermata as a
        // Serializable extra.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("Wagner", ((Fermata) intent.getSerializableExtra(Constants.FERMATA)).getName());
    }

    @Test
    public void doubleStopsMergeIntoThePreviousRowAndMarkTheJunctions() {
        launchHome();
        // Reads the stop lists straight from the app's DatabaseHelper, without going through the
        // UI.
        DatabaseHelper db = AutobusAroundMIApp.getInstance().getDbHelper();
        Linea m1 = db.getMetroLines().get(0);
        List<Fermata> all = db.getStopsOfLine(m1);
        List<Fermata> shown = db.getStopsMetroLine(m1);
        assertEquals(22, all.size());
        assertEquals(17, shown.size());
        // For shown rows 10 to 14, the right-hand stop is the whole-line stop at 2i − 9, so i = 10
        // gives 11 and i = 14 gives 19. Merging these five stops turns 22 whole-line stops into 17
        // rows.
        for (int i = 10; i < 15; i++) {
            assertNotNull(shown.get(i).getStopRight());
            assertTrue(shown.get(i).isFermataDoppia());
            assertEquals(all.get(2 * i - 9), shown.get(i).getStopRight());
        }
        // The split is marked on the row just before the paired rows and the join on the row just
        // after them; the other rows, including the last, are NONE.
        assertEquals(TypeOfJunction.FROM_1_TO_2, shown.get(9).getTypeOfJunction());
        assertEquals(TypeOfJunction.FROM_2_TO_1, shown.get(15).getTypeOfJunction());
        assertEquals(TypeOfJunction.NONE, shown.get(5).getTypeOfJunction());
        assertEquals(TypeOfJunction.NONE, shown.get(16).getTypeOfJunction());
        // Each stop keeps its position on the whole line, which the stop pager uses.
        assertEquals(Integer.valueOf(11), shown.get(10).getStopRight().getNumber());
    }
}
