/*
 * Checks the map views of a line, of the bike-station list, of an alternative route and of a stop
 * page, plus the zoom rule that hides stop markers. Most tests grant location first through
 * NearTest, open the screen, switch to the map with the toolbar toggle, and take the GoogleMap
 * from the screen's SupportMapFragment. Markers are read in the order they were added, start and
 * end first and then the stops, which is why a stop's marker index is written as 2 plus its
 * position on the line.
 */
package it.dcl.autobusaroundmi;

import static it.dcl.autobusaroundmi.AppTestSupport.clickRow;
import static it.dcl.autobusaroundmi.AppTestSupport.idleUntil;
import static it.dcl.autobusaroundmi.AppTestSupport.launchHome;
import static it.dcl.autobusaroundmi.AppTestSupport.openDrawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.dcl.autobusaroundmi.activities.DetailFermataActivity;
import it.dcl.autobusaroundmi.activities.HomeActivity;
import it.dcl.autobusaroundmi.listener.OnCameraChangeListener;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.utils.Constants;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The maps of a line, of its alternative route and of a stop page. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private static GoogleMap map(FragmentManager fragments, int id) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragments.findFragmentById(id)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void toggleMap(HomeActivity home) {
        // Idles both before and after the toggle, so the fragment's menu is in place and the map
        // is set up before anything is read.
        idleUntil(() -> true);
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toggle_map, 0);
        idleUntil(() -> true);
    }

    private static long visible(GoogleMap map) {
        // Counts only visible markers, since stop markers remain on the map and are shown or
        // hidden by zoom.
        return map.getMarkers().stream().filter(Marker::isVisible).count();
    }

    @Test
    public void aLineMapShowsItsRouteTheEndsAndTheStopsWhenZoomedIn() {
        NearTest.grantLocation();
        HomeActivity home = launchHome();
        openDrawerItem(home, R.id.navigation_item_4);
        clickRow(home.findViewById(R.id.lista_linee), 4);
        toggleMap(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_map).getVisibility());
        GoogleMap map = map(shown(home).getChildFragmentManager(), R.id.map);

        // The route is drawn as one polyline of nine points.
        assertEquals(1, map.getPolylines().size());
        assertEquals(9, map.getPolylines().get(0).getPoints().size());
        // Start, end and the nine stops with the bus icon; from afar only start and end show.
        assertEquals(11, map.getMarkers().size());
        assertEquals(R.drawable.ic_marker_busstop, map.getMarkers().get(5).getIcon().resourceId);
        assertEquals(2, visible(map));
        // Moving the camera to zoom 16 runs the camera listener, which raises the visible count
        // from 2 to 9.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.4665, 9.1985), 16));
        assertEquals(9, visible(map));

        // San Babila's info window opens its stop.
        Marker sanBabila = map.getMarkers().get(2 + 5);
        // showInfoWindow returns the custom info view filled with the stop's name; clicking the
        // window starts the stop page with that stop's Fermata, code 11202.
        assertEquals("San Babila M1", ((TextView) map.showInfoWindow(sanBabila).findViewById(R.id.stopName)).getText().toString());
        map.clickInfoWindow(sanBabila);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Integer.valueOf(11202), ((Fermata) intent.getSerializableExtra(Constants.FERMATA)).getStopCode());

        // A second toggle hides the map container again.
        toggleMap(home);
        assertEquals(View.GONE, home.findViewById(R.id.rl_map).getVisibility());
    }

    @Test
    public void theBikeMIMapShowsEveryStation() {
        NearTest.grantLocation();
        HomeActivity home = launchHome();
        openDrawerItem(home, R.id.navigation_item_8);
        // The list becomes visible once the stations have loaded, and only then is the map
        // toggled.
        idleUntil(() -> home.findViewById(android.R.id.list).getVisibility() == View.VISIBLE);
        toggleMap(home);
        GoogleMap map = map(shown(home).getChildFragmentManager(), R.id.map);
        // Six stations, all visible from the start with the bike icon, and no route line.
        assertEquals(6, map.getMarkers().size());
        assertEquals(6, visible(map));
        assertEquals(R.drawable.ic_marker_bikestop, map.getMarkers().get(0).getIcon().resourceId);
        assertTrue(map.getPolylines().isEmpty());
    }

    /** Line 54, its alternative route, on the map. */
    private static GoogleMap alternativeMap(HomeActivity home) {
        openDrawerItem(home, R.id.navigation_item_4);
        clickRow(home.findViewById(R.id.lista_linee), 2);
        idleUntil(() -> true);
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.percorso_alternativo, 0);
        toggleMap(home);
        return map(shown(home).getChildFragmentManager(), R.id.map_alt);
    }

    @Test
    public void theAlternativeRouteMapShowsItsStopsAndOpensTheClosest() {
        NearTest.grantLocation();
        HomeActivity home = launchHome();
        GoogleMap map = alternativeMap(home);
        // All five alternative stops are visible without zooming and carry the bus icon; the info
        // window of marker 2 opens Via Morgagni.
        assertEquals(5, map.getMarkers().size());
        assertEquals(R.drawable.ic_marker_busstop, map.getMarkers().get(0).getIcon().resourceId);
        assertEquals(5, visible(map));
        assertEquals(1, map.getPolylines().size());
        map.clickInfoWindow(map.getMarkers().get(2));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("Via Morgagni", ((Fermata) intent.getSerializableExtra(Constants.FERMATA)).getName());
    }

    @Test
    public void anAlternativeRouteByTrainGetsTrainMarkers() {
        NearTest.grantLocation();
        HomeActivity home = launchHome();
        ContentValues train = new ContentValues();
        // The alternative route of bus 54 runs as a suburban train.
        train.put("tipo", "3");
        // The where clause matches only the row with numero 54 and isAlternativa 1, so the line's
        // main route keeps its type while the alternative's marker icon switches.
        AutobusAroundMIApp.getInstance().getDbHelper().getWritableDatabase()
                .update("linee", train, "numero = ? and isAlternativa = 1", new String[]{"54"});
        GoogleMap map = alternativeMap(home);
        assertEquals(5, visible(map));
        assertEquals(R.drawable.ic_marker_train, map.getMarkers().get(0).getIcon().resourceId);
    }

    @Test
    public void aStopPageMapShowsTheRouteAndOnlyTheCurrentStop() {
        NearTest.grantLocation();
        NearTest.lastFix(45.4631, 9.1965, 0);
        DetailFermataActivity activity = AppTestSupport.openStop(launchHome(), R.id.navigation_item_4, 4, 5);
        GoogleMap map = map(activity.getSupportFragmentManager(), R.id.map);
        assertEquals(1, map.getPolylines().size());
        // Start, end and the seven stops between them, of which only San Babila shows.
        assertEquals(9, map.getMarkers().size());
        // Three markers show: start, end and the current stop at index 2 + 4. The camera starts at
        // zoom 15, centred on that stop.
        assertEquals(3, visible(map));
        assertTrue(map.getMarkers().get(2 + 4).isVisible());
        assertEquals(15, map.getCameraPosition().zoom, 0);
        assertEquals(45.4665, map.getCameraPosition().target.latitude, 1e-9);

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(6);
        idleUntil(() -> true);
        assertFalse(map.getMarkers().get(2 + 4).isVisible());
        assertTrue(map.getMarkers().get(2 + 5).isVisible());
        assertEquals(45.4629, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void withoutThePermissionAStopPageAsksAndStillCentresOnTheStop() {
        DetailFermataActivity activity = AppTestSupport.openStop(launchHome(), R.id.navigation_item_4, 4, 5);
        // With no permission granted, the page first asks for fine location; the test then answers
        // with both entries denied.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // After the denial the camera still centres on the stop, at zoom 17 instead of the 15 used
        // with the permission, and the my-location layer stays off.
        GoogleMap map = map(activity.getSupportFragmentManager(), R.id.map);
        assertEquals(17, map.getCameraPosition().zoom, 0);
        assertEquals(45.4665, map.getCameraPosition().target.latitude, 1e-9);
        assertFalse(map.isMyLocationEnabled());
        assertTrue(map.getMarkers().get(2 + 4).isVisible());
    }

    @Test
    public void stopMarkersShowAboveZoomFourteenOrAlwaysWhenAsked() {
        // Drives the listener directly with camera positions. With the flag false, a stop marker
        // shows only above zoom 14, so 14.5 shows it and exactly 14 hides it; with the flag true,
        // it shows even at zoom 3.
        Marker marker = new Marker(new MarkerOptions());
        OnCameraChangeListener stops = new OnCameraChangeListener(List.of(marker), false);
        stops.onCameraChange(new CameraPosition(new LatLng(45.46, 9.19), 14.5f));
        assertTrue(marker.isVisible());
        stops.onCameraChange(new CameraPosition(new LatLng(45.46, 9.19), 14f));
        assertFalse(marker.isVisible());
        new OnCameraChangeListener(List.of(marker), true).onCameraChange(new CameraPosition(new LatLng(45.46, 9.19), 3f));
        assertTrue(marker.isVisible());
    }
}
