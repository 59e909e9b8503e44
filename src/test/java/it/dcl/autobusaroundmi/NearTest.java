/*
 * Robolectric tests of the screen reached from the third drawer item, which lists the lines near
 * the device's position and, for a chosen line, its stops with their distances. They fake the
 * device's state through shadows: `lastFix` sets the GPS provider's last known location, and
 * `grantLocation` grants both location permissions and enables the network provider. The order of
 * set-up steps decides the path under test. A fix and grant made before launch skip the permission
 * request, while a fix made later is only seen on retry or refresh. Some tests move the main
 * looper's clock forward so that provider timeouts lapse and the fallback dialogs appear.
 */
package it.dcl.autobusaroundmi;

import static it.dcl.autobusaroundmi.AppTestSupport.clickRow;
import static it.dcl.autobusaroundmi.AppTestSupport.dialogMessage;
import static it.dcl.autobusaroundmi.AppTestSupport.idleUntil;
import static it.dcl.autobusaroundmi.AppTestSupport.launchHome;
import static it.dcl.autobusaroundmi.AppTestSupport.openDrawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.dcl.autobusaroundmi.activities.HomeActivity;
import it.dcl.autobusaroundmi.model.Linea;
import it.dcl.autobusaroundmi.utils.MyLocationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The lines near the position, and a line's stops with their distances. */
@RunWith(RobolectricTestRunner.class)
public class NearTest {
    /**
     * Passed both to `grantPermissions` and as the permission array of the simulated permission
     * result, so the two always match.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device's last fix, taken that many milliseconds ago. */
    static void lastFix(double lat, double lon, long age) {
        // Only the GPS provider gets a last known location. The network provider is only switched
        // on or off, and is given no fix here.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The age is subtracted from the wall clock. For example, 3600000 gives a fix one hour old
        // and 0 gives a fix from now.
        location.setTime(System.currentTimeMillis() - age);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The app may use the location, and the device finds it by network and GPS. */
    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // The GPS provider's enabled state is left at the shadow's default.
        // `aProviderOffOrNoNetworkShowsItsMessageAndRetryTriesAgain` switches the network provider
        // back off to reach the provider-off message.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static List<String> numbers(ListView list) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is cast to `Linea`. Results keep the adapter's order, so
            // `indexOf` on them gives a row position usable with `clickRow`.
            numbers.add(((Linea) list.getAdapter().getItem(i)).getNumber());
        }
        return numbers;
    }

    private static ListView shownLines(HomeActivity home) {
        ListView list = home.findViewById(R.id.lista_linee);
        // The adapter is set and the list made visible only once the lookup has finished, so
        // callers must read the list after this wait, not straight after opening the screen.
        idleUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static void assertMessage(HomeActivity home, int message) {
        TextView text = home.findViewById(R.id.nessunaLinea);
        assertEquals(home.getString(message), text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        // Every error message comes with the retry button shown.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ritenta).getVisibility());
    }

    @Test
    public void nearbyAsksForTheLocationThenListsTheLinesNearThePosition() {
        HomeActivity home = launchHome();
        openDrawerItem(home, R.id.navigation_item_3);
        // With no permission granted yet, opening the screen must ask for it. The shadow records
        // the request so that its code can be passed back below.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // Near Largo Augusto, a minute ago at most.
        lastFix(45.4631, 9.1965, 10000);
        // Granted before the result is delivered, so that a permission check made while handling
        // the result also passes.
        grantLocation();
        // No system dialog exists under Robolectric, so the activity's result callback is called
        // by hand with the captured request code.
        home.onRequestPermissionsResult(request.requestCode, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        List<String> lines = numbers(shownLines(home));
        assertTrue(lines.toString(), lines.containsAll(List.of("54", "94", "N25", "M1", "15")));
        // Lines known to serve other areas must be left out, which shows the list is filtered by
        // distance and not just the full list.
        assertFalse(lines.toString(), lines.contains("Z203"));
        assertFalse(lines.toString(), lines.contains("BikeMI"));
    }

    @Test
    public void aLineFromTheNearbyListShowsItsStopsWithDistancesTheClosestInBold() {
        // Set before launch, so the screen finds the permission already granted and goes straight
        // to the lookup.
        lastFix(45.4631, 9.1965, 10000);
        grantLocation();
        HomeActivity home = launchHome();
        openDrawerItem(home, R.id.navigation_item_3);
        ListView lines = shownLines(home);
        // The row is found by line number rather than a fixed index, so the test does not depend
        // on the order of the nearby list.
        clickRow(lines, numbers(lines).indexOf("94"));

        // The stops of the chosen line show in a list with the platform's standard list id, in the
        // same activity.
        ListView stops = home.findViewById(android.R.id.list);
        idleUntil(() -> stops.getAdapter() != null);
        // Largo Augusto, the seventh stop of 94, is about 30 m away.
        View closest = stops.getAdapter().getView(6, null, stops);
        TextView distance = closest.findViewById(R.id.distance);
        assertEquals("30 m", distance.getText().toString());
        assertEquals(Typeface.BOLD, distance.getTypeface().getStyle());
        TextView farther = stops.getAdapter().getView(0, null, stops).findViewById(R.id.distance);
        // The decimal separator is made a comma before comparing, so the check holds whichever
        // separator the locale formats with.
        assertEquals("1,67 km", farther.getText().toString().replace('.', ','));
        // Passes whether the row sets no typeface at all or a non-bold one.
        assertFalse(farther.getTypeface() != null && farther.getTypeface().isBold());
        // The list scrolls towards three stops before the closest, as far as its end allows.
        idleUntil(() -> stops.getFirstVisiblePosition() > 0 && stops.getFirstVisiblePosition() <= 3
                && stops.getLastVisiblePosition() >= 6);
    }

    @Test
    public void aProviderOffOrNoNetworkShowsItsMessageAndRetryTriesAgain() {
        grantLocation();
        // `grantLocation` turned the network provider on. Turning it off again gives the
        // provider-off case with the permissions still granted.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        HomeActivity home = launchHome();
        openDrawerItem(home, R.id.navigation_item_3);
        assertMessage(home, R.string.error_provider_localization);
        // On an error the list is hidden, with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.lista_linee).getVisibility());

        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info stands for no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        home.findViewById(R.id.ritenta).performClick();
        assertMessage(home, R.string.error_network_localization);

        // The active network is still null here. Only a fresh fix, age 0, is added before the
        // second retry.
        lastFix(45.4631, 9.1965, 0);
        home.findViewById(R.id.ritenta).performClick();
        assertFalse(numbers(shownLines(home)).isEmpty());
        // Once lines are shown, the retry button is removed from the layout (GONE).
        assertEquals(View.GONE, home.findViewById(R.id.ritenta).getVisibility());
    }

    @Test
    public void withOnlyTheApproximateLocationAllowedThePositionStillArrives() throws Exception {
        HomeActivity home = launchHome();
        // Only coarse location is granted, unlike `grantLocation`, which grants fine as well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A one-element array lets the anonymous callback store the location it receives, since
        // locals captured by an inner class must be effectively final.
        Location[] found = new Location[1];
        MyLocationManager.LocationResult result = new MyLocationManager.LocationResult(home) {
            @Override
            public void gotLocation(Location location) {
                found[0] = location;
            }
        };
        lastFix(45.4631, 9.1965, 10000);
        AutobusAroundMIApp.getInstance().getMyLocationManager().getLocation(result, home);
        // Checked right after the call without advancing the looper, so a fix only 10 s old must
        // be delivered at once.
        assertEquals(45.4631, found[0].getLatitude(), 0);

        // With no recent fix, the last one known is taken once the providers have had their time.
        found[0] = null;
        // An hour-old fix is not taken at once. The result only arrives after the looper's clock
        // is moved on past the providers' waiting time.
        lastFix(45.5410, 9.2380, 3600000);
        AutobusAroundMIApp.getInstance().getMyLocationManager().getLocation(result, home);
        // The test relies on the providers' combined waiting time being under 34 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(34));
        assertEquals(45.5410, found[0].getLatitude(), 0);
    }

    @Test
    public void withNoRecentPositionTheCentreOfMilanIsUsedAndSaid() {
        grantLocation();
        HomeActivity home = launchHome();
        openDrawerItem(home, R.id.navigation_item_3);
        // The network provider, then the GPS, are given their time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(34));
        // The fallback is announced in a dialog, and the list is still filled, from the centre
        // position.
        assertEquals(home.getString(R.string.position_milan_center), dialogMessage());
        assertTrue(numbers(shownLines(home)).contains("M3"));
    }

    @Test
    public void anOldPositionIsUsedWithItsTimeAndPullingRefreshesTheList() throws Exception {
        grantLocation();
        // Sesto FS, an hour ago.
        lastFix(45.5410, 9.2380, 3600000);
        HomeActivity home = launchHome();
        openDrawerItem(home, R.id.navigation_item_3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(34));
        // Only the fixed start of the message is compared, because its end carries the fix's time,
        // which changes with each run.
        assertTrue(dialogMessage(), dialogMessage().startsWith("Posizione attuale non disponibile: uso l'ultima nota, delle "));
        assertTrue(numbers(shownLines(home)).contains("Z203"));

        // Now at Rozzano: pulling the list down looks again.
        lastFix(45.3852, 9.1552, 0);
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_container);
        // The refresh listener is held in a private field of `SwipeRefreshLayout`. It is read by
        // reflection and called directly, which takes the same path as a pull without simulating
        // the gesture. If the library renames the field, `getDeclaredField` throws
        // `NoSuchFieldException`.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Waits for the list to change rather than for it to be shown, since the old list is
        // already visible.
        idleUntil(() -> !numbers(shownLines(home)).contains("Z203"));
        assertTrue(numbers(shownLines(home)).contains("15"));
    }
}
