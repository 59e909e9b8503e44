package it.dcl.autobusaroundmi;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import it.dcl.autobusaroundmi.adapters.RouteArrayAdapter;
import it.dcl.autobusaroundmi.model.Place;
import it.dcl.autobusaroundmi.model.Route;
import it.dcl.autobusaroundmi.model.RoutePart;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rows of a route: WALK, CHANGE with and without a walk, and a line to take. */
@RunWith(RobolectricTestRunner.class)
public class RouteArrayAdapterTest {

    /**
     * A null routeCode leaves the place with no routes; only the change without a walk reads the
     * end stop's routes.
     */
    private static Place place(String name, String routeCode) {
        Place place = new Place();
        place.setName(name);
        if (routeCode != null) {
            Route route = new Route();
            route.setCode(routeCode);
            route.setName("Linea " + routeCode);
            place.setRoutes(List.of(route));
        }
        return place;
    }

    private static RoutePart part(String line, String distance, String end, String endRoute) {
        RoutePart part = new RoutePart();
        part.setStart(place("Partenza " + line, null));
        part.setEnd(place(end, endRoute));
        part.setLine(line);
        part.setDistance(distance);
        // A frequency of "6" shows up as "(ogni\n6 min)" in the row of a change without a walk.
        part.setFrequency("6");
        return part;
    }

    @Test
    public void eachKindOfPartHasItsRow() {
        List<RoutePart> parts = List.of(part("90", "1200", "Piazza Napoli", null),
                part("CHANGE", "250", "Piazzale Lodi", null), part("CHANGE", "null", "Viale Umbria", "54"),
                part("WALK", "300", "Largo Augusto", null), part("94", "800", "Cadorna FN", null));
        // "5000" and "35" are the total distance and time; only the first row shows them.
        RouteArrayAdapter adapter = new RouteArrayAdapter(RuntimeEnvironment.getApplication(), parts, "5000", "35");
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // A first part on a line names its line and hides the walk.
        assertEquals("Partenza 90 (linea 90)\nscendi alla fermata: \nPiazza Napoli\nTempo:\n 35 min\nDistanza:\n 5000m\n",
                AppTestSupport.screenText(adapter.getView(0, null, parent)));
        // A change with a distance is walked; without one it names the end stop's first line.
        assertEquals("Percorri\n250 m\narriva alla fermata: \nPiazzale Lodi\n",
                AppTestSupport.screenText(adapter.getView(1, null, parent)));
        View change = adapter.getView(2, null, parent);
        assertEquals("Prendi la linea\n54 Linea 54\n(ogni\n6 min)\nscendi alla fermata: \nViale Umbria\n",
                AppTestSupport.screenText(change));
        // The walking image is hidden as well as the walk text.
        assertEquals(View.GONE, change.findViewById(R.id.percorriImg).getVisibility());
        assertEquals("Percorri\n300 m\narriva alla fermata: \nLargo Augusto\n",
                AppTestSupport.screenText(adapter.getView(3, null, parent)));
        // A last part on a line shows only where it arrives.
        assertEquals("Arrivo:\nCadorna FN\n", AppTestSupport.screenText(adapter.getView(4, null, parent)));
    }
}
