/*
 * Checks the DatabaseHelper queries directly against the app's database. setUp launches the home
 * screen so that the app instance and its database helper exist. The tests cover stop distances
 * from a position, the filtering and order of nearby lines, the closest-stop rule, stop equality
 * by code, metro stop pairs and route polylines. urban finds an urban line by its number, and
 * addPair writes a stop pair straight into the database.
 */
package it.dcl.autobusaroundmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.google.android.gms.maps.model.LatLng;

import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.Linea;
import it.dcl.autobusaroundmi.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The queries and rules the line, stop and map screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * Taken from the application instance, so it is the same helper the screens use.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // Loading AppTestSupport also starts the replacement server, before any app class reads
        // its addresses.
        AppTestSupport.launchHome();
        db = AutobusAroundMIApp.getInstance().getDbHelper();
    }

    /**
     * A linear search of the urban lines. A missing number fails the test with that number as the
     * message.
     */
    private Linea urban(String number) {
        for (Linea linea : db.getUrbanLines()) {
            if (linea.getNumber().equals(number)) {
                return linea;
            }
        }
        throw new AssertionError(number);
    }

    @Test
    public void stopsCarryTheirDistanceFromAPositionOnlyWhenOneIsGiven() {
        Linea linea = urban("94");
        // At Largo Augusto itself.
        List<Fermata> stops = db.getStopsOfLine(linea, 45.4629, 9.1963);
        // Index 6 is the stop at the given position, so its distance is exactly 0.
        assertEquals(Long.valueOf(0), stops.get(6).getDistance());
        // San Babila: 0.0036 degrees north (400 m) and 0.0022 east (172 m at Milan's latitude).
        assertEquals(Long.valueOf(436), stops.get(5).getDistance());
        // The text form shows 436 as "440 m", at a multiple of ten metres.
        assertEquals("440 m", stops.get(5).getDistanceString());
        // The overload without coordinates leaves the distance null instead of 0.
        assertNull(db.getStopsOfLine(linea).get(5).getDistance());
    }

    @Test
    public void nearLinesLeaveOutBikeMIAndAlternativeRoutes() {
        List<String> numbers = new ArrayList<>();
        List<Linea> near = db.getNearLines(45.4665, 9.1985);
        for (Linea linea : near) {
            numbers.add(linea.getNumber());
            assertFalse(linea.isAlternative());
        }
        assertTrue(numbers.toString(), numbers.contains("54"));
        // Each line appears once, even though several of its stops may lie near the point.
        assertEquals(1, numbers.stream().filter("54"::equals).count());
        assertFalse(numbers.contains("BikeMI"));
        List<String> sorted = new ArrayList<>(numbers);
        // A null comparator sorts by natural String order, so the query must return the numbers in
        // that order: "100" before "54".
        sorted.sort(null);
        assertEquals(sorted, numbers);
    }

    @Test
    public void theClosestStopIsTheNearestAndTheFirstOnATie() {
        Linea linea = urban("54");
        List<Fermata> stops = db.getStopsOfLine(linea);
        linea.setFermate(stops);
        assertEquals("Viale Argonne", linea.getClosestStopTo(new LatLng(45.4701, 9.2298)).getName());
        // Two stops at the same place: the first one listed wins.
        Fermata first = new Fermata(1, 0, 1, "prima", 0, "", 45.47, 9.23, linea, 0, 0);
        Fermata second = new Fermata(2, 0, 2, "seconda", 1, "", 45.47, 9.23, linea, 0, 0);
        // Two stops at the same coordinates, to test the tie: the one earlier in the list must
        // win.
        linea.setFermate(List.of(first, second));
        assertEquals("prima", linea.getClosestStopTo(new LatLng(45.4702, 9.2301)).getName());
        linea.setFermate(new ArrayList<>());
        // With no stops there is no closest one, and the result is null.
        assertNull(linea.getClosestStopTo(new LatLng(45.47, 9.23)));
    }

    @Test
    public void aStopIsFoundByItsCodeInListsAndHashes() {
        Fermata sanBabila = db.getStopsOfLine(urban("54")).get(1);
        // Built from the code alone, so the equality below can rest only on the stop code.
        Fermata byCode = new Fermata(sanBabila.getStopCode());
        assertEquals(sanBabila, byCode);
        // Passes only if hashCode also depends on the code alone, in line with equals.
        assertTrue(new HashSet<>(List.of(sanBabila)).contains(byCode));
    }

    @Test
    public void aPairWithoutALaterPartnerLeavesItsStopsAsTheyAre() {
        Linea m1 = db.getMetroLines().get(0);
        List<Fermata> all = db.getStopsOfLine(m1);
        // Stop 3's partner is on no line; stops 6 and 7 are paired the other way round, so 6 is its
        // own partner and 7's partner comes before it.
        addPair(all.get(3).getStopCode(), 99999);
        addPair(all.get(7).getStopCode(), all.get(6).getStopCode());
        List<Fermata> shown = db.getStopsMetroLine(m1);
        // None of the 17 stops is dropped, since neither pair found a later partner to merge.
        assertEquals(17, shown.size());
        // The first ten stops keep their names and get no right-hand stop. These include both
        // pairs added above.
        for (int i = 0; i < 10; i++) {
            assertEquals(all.get(i).getName(), shown.get(i).getName());
            assertNull(shown.get(i).getStopRight());
        }
    }

    /**
     * Inserts straight into the pairs table, through the same database the queries read.
     */
    private void addPair(int left, int right) {
        ContentValues pair = new ContentValues();
        pair.put("codice_fermata1", left);
        pair.put("codice_fermata2", right);
        db.getWritableDatabase().insert("cross_fermate_doppie", null, pair);
    }

    @Test
    public void aRouteIsSplitIntoItsPolylines() {
        List<List<LatLng>> m1 = db.getLineRoute(db.getMetroLines().get(0));
        // Line M1 gives two polylines: the trunk of 17 points and a branch of 6.
        assertEquals(2, m1.size());
        assertEquals(17, m1.get(0).size());
        assertEquals(6, m1.get(1).size());
        // The branch starts at Pagano, where the trunk leaves it.
        assertEquals(m1.get(0).get(9).latitude, m1.get(1).get(0).latitude, 0);

        // The result is discarded. The BikeMI line is then read from the application instance.
        AutobusAroundMIApp.getInstance().getDbHelper().getBikeMILine();
        List<List<LatLng>> none = db.getLineRoute(AutobusAroundMIApp.getInstance().getLineBikeMI());
        // A line with no route still yields one polyline, empty, and not an empty list.
        assertEquals(1, none.size());
        assertTrue(none.get(0).isEmpty());
    }
}
