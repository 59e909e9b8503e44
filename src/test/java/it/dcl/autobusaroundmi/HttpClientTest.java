/*
 * Exercises the app's HttpClient against the local BackendServer under Robolectric: bike stalls, a
 * stop's waiting times, place search and the journey planner, and the exception each failure path
 * raises. setUp takes the client from the AutobusAroundMIApp singleton, so every test uses the
 * instance the app itself holds. One test first stops the server and then clears the shadowed
 * active network, so the order of its steps decides which exception each call is expected to give.
 */
package it.dcl.autobusaroundmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import backend.BackendServer;

import it.dcl.autobusaroundmi.exception.BadStatusCodeException;
import it.dcl.autobusaroundmi.exception.NetworkNotFoundException;
import it.dcl.autobusaroundmi.exception.StopWithNoWaitingTimeException;
import it.dcl.autobusaroundmi.exception.WaitingTimeException;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.Place;
import it.dcl.autobusaroundmi.model.RoutePart;
import it.dcl.autobusaroundmi.model.RouteResult;
import it.dcl.autobusaroundmi.utils.HttpClient;

import java.net.SocketTimeoutException;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What HttpClient reads from the servers, and the exceptions each failure gives. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    /**
     * Rule from AppTestSupport.serverAt with 9:00, applied by JUnit around every test in this
     * class; the expected values below are the ones that hold for that time.
     */
    @Rule
    public final TestRule clock = AppTestSupport.serverAt(LocalTime.of(9, 0));

    private HttpClient client;

    @Before
    public void setUp() throws Exception {
        // Taken from the application singleton rather than built here, so it is the same client
        // the screens use; the no-network case below changes that application's
        // ConnectivityManager.
        client = AutobusAroundMIApp.getInstance().getHttpClient();
    }

    @Test
    public void bikeStallsAreKeyedByTheStationsSortedNamesWithZeroEBikesWhenUnknown() throws Exception {
        // Six stations come back, keyed by station code; each value is a three-entry list of
        // counts kept as strings, and station 005 shows the last entry as 0.
        Map<String, List<String>> stalls = client.getBikesStalls();
        assertEquals(6, stalls.size());
        assertEquals(List.of("8", "16", "2"), stalls.get("000"));
        assertEquals(List.of("10", "20", "3"), stalls.get("002"));
        assertEquals(List.of("16", "6", "0"), stalls.get("005"));
    }

    @Test
    public void waitingTimesAreReadPerLineAndAnUnknownStopIsABadStatus() throws Exception {
        // Stop 11202 yields one entry per line, line code to the text shown, so a time, an arrival
        // notice and a no-service notice all pass through as plain strings. A stop code the
        // backend does not know gets an error status, which the client turns into
        // BadStatusCodeException.
        Map<String, String> times = client.getStopWaitingTimeJson(11202);
        assertEquals(Map.of("54", "6 min", "94", "in arrivo", "N25", "nessun passaggio"), times);
        assertThrows(BadStatusCodeException.class, () -> client.getStopWaitingTimeJson(99999));
    }

    @Test
    public void metroAndSuburbanLinesAreNotAsked() {
        // Only the line code matters here: M1 and S5 both get StopWithNoWaitingTimeException
        // instead of a waiting time.
        Fermata fermata = new Fermata(20005);
        assertThrows(StopWithNoWaitingTimeException.class, () -> client.getWaitingTime(fermata, "M1"));
        assertThrows(StopWithNoWaitingTimeException.class, () -> client.getWaitingTime(fermata, "S5"));
    }

    @Test
    public void anUnreachableServerAndNoNetworkGiveTheirOwnExceptions() throws Exception {
        // With the server down, the waiting-time call wraps its failure in WaitingTimeException,
        // while bike stalls and place search let SocketTimeoutException through, so callers have
        // to handle both kinds.
        BackendServer.stop();
        assertThrows(WaitingTimeException.class, () -> client.getStopWaitingTimeJson(11202));
        assertThrows(SocketTimeoutException.class, () -> client.getBikesStalls());
        assertThrows(SocketTimeoutException.class, () -> client.findPlacesForJourney("Duomo"));

        ConnectivityManager cm = (ConnectivityManager) AutobusAroundMIApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network comes after the server stop, yet NetworkNotFoundException is
        // expected rather than a timeout, so the connectivity check has to run before any
        // connection is tried.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertThrows(NetworkNotFoundException.class, () -> client.getBikesStalls());
        assertThrows(NetworkNotFoundException.class, () -> client.getWaitingTime(new Fermata(11202), "94"));
    }

    @Test
    public void placesCarryTheirOriginRoutesAndCategory() throws Exception {
        // A search for babila returns one stop place carrying its stop code and three routes in
        // order, the first being 54. The Teatro alla search returns a place from a different
        // origin, with its address and latitude kept as strings.
        List<Place> places = client.findPlacesForJourney("babila");
        assertEquals(1, places.size());
        Place stop = places.get(0);
        assertEquals("ATM Stop", stop.getOrigin());
        assertEquals("11202", stop.getAtmCode());
        assertEquals(3, stop.getRoutes().size());
        assertEquals("54", stop.getRoutes().get(0).getCode());

        Place scala = client.findPlacesForJourney("Teatro alla").get(0);
        assertEquals("Foursquare", scala.getOrigin());
        assertEquals("Via Filodrammatici", scala.getAddress());
        assertEquals("45.4674", scala.getLatitude());
    }

    @Test
    public void aJourneyIsReadPartByPartWithItsPointsAndAWalkHasNoFrequency() throws Exception {
        Place start = client.findPlacesForJourney("Teatro alla").get(0);
        Place end = client.findPlacesForJourney("Rozzano").get(0);
        // The result holds its total time and distance as strings, plus three parts: walk, tram
        // 15, walk. A walk part has the text "null" as its frequency, not a null reference, so
        // display code must compare strings. The tram part starts at stop 11401 and carries five
        // polyline points as doubles, the last at latitude 45.385.
        RouteResult route = client.journeyPlanner(start, end, "ALL", "FASTER", "2026-12-12T09:00");
        assertEquals("40", route.getTime());
        assertEquals("9637", route.getDistance());
        List<RoutePart> parts = route.getParts();
        assertEquals(List.of("WALK", "15", "WALK"), List.of(parts.get(0).getLine(), parts.get(1).getLine(), parts.get(2).getLine()));
        assertEquals("null", parts.get(0).getFrequency());
        assertEquals("Via Filodrammatici", parts.get(0).getStart().getAddress());
        assertEquals("11401", parts.get(1).getStart().getAtmCode());
        assertEquals("15", parts.get(1).getStart().getRoutes().get(0).getCode());
        assertEquals("9", parts.get(1).getFrequency());
        assertEquals(5, parts.get(1).getPoints().size());
        assertEquals(45.385, parts.get(1).getPoints().get(4).getLatitude(), 1e-9);
    }
}
