/*
 * Plans a journey between two places passed in the intent and shows the result either as a list of
 * route parts or on a map. onCreate starts a JourneyPlannerPost task right away. A successful
 * result is stored in route and fills the list, and the toolbar toggle then switches to the map
 * view. The map view places markers per part, draws one polyline per part and fits the camera
 * around every drawn point. Request failures are handed to the UI thread, where one of the alert
 * methods cancels the task and shows a dialog whose buttons lead back out through onBackPressed.
 */
package it.dcl.autobusaroundmi.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import it.dcl.autobusaroundmi.AutobusAroundMIApp;
import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.adapters.RouteArrayAdapter;
import it.dcl.autobusaroundmi.exception.BadStatusCodeException;
import it.dcl.autobusaroundmi.exception.NetworkNotFoundException;
import it.dcl.autobusaroundmi.listener.OnCameraChangeListener;
import it.dcl.autobusaroundmi.model.GeoPoint;
import it.dcl.autobusaroundmi.model.Place;
import it.dcl.autobusaroundmi.model.RoutePart;
import it.dcl.autobusaroundmi.model.RouteResult;
import it.dcl.autobusaroundmi.utils.Constants;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ShowRouteActivity extends AppCompatActivity {
    private ListView listView;
    /**
     * True while the map container is shown instead of the list; onOptionsItemSelected and
     * onBackPressed flip it together with the toggle icon, so the three must stay in step.
     */
    private boolean map = false;
    /**
     * Assigned only inside onMapReady; createPolyline draws on it, so it must run after the map is
     * ready.
     */
    private GoogleMap mMap;
    /**
     * Stays null until onPostExecute receives a non-null result, which is what gates the map
     * toggle.
     */
    private RouteResult route;
    /**
     * Kept from onCreateOptionsMenu so onBackPressed can reset the toggle icon; map mode is
     * entered only from that menu, so it is set whenever map is true.
     */
    private Menu menu;
    
    
    /**
     * Draws each route part as its own orange polyline, seven pixels wide, and appends every drawn
     * point to allPoints so the caller can fit the camera to the whole route.
     */
    private void createPolyline(final RouteResult route, final List<LatLng> allPoints) {
        List<List<LatLng>> listToDraw = getPointsFromRoute(route);
        for(List<LatLng> list: listToDraw){
            PolylineOptions plo = new PolylineOptions();
            plo.addAll(list);
            plo.width(7.0f);
            plo.color(getResources().getColor(R.color.orange_marker_icon));
            mMap.addPolyline(plo);
            allPoints.addAll(list);
        }
    }

    /**
     * Kept so that the error alerts and onDestroy can cancel the request and reach its progress
     * dialog.
     */
    private JourneyPlannerPost journeyTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visualizza_percorso);

        Toolbar myToolBar = (Toolbar) findViewById(R.id.toolbar);

        if(myToolBar!=null)
            setSupportActionBar(myToolBar);

        // The extras bundle must be present, since getExtras() is dereferenced directly; the five
        // values are passed to the task in the order doInBackground unpacks them.
        Place startPlace = (Place) getIntent().getExtras().get(Constants.START_PLACE);
        Place endPlace = (Place) getIntent().getExtras().get(Constants.END_PLACE);
        String typeOfTransport = (String) getIntent().getExtras().get(Constants.TYPE_OF_TRANSPORT);
        String typeOfRoute = (String) getIntent().getExtras().get(Constants.TYPE_OF_ROUTE);
        String when = (String) getIntent().getExtras().get(Constants.WHEN);

        listView = (ListView) findViewById(android.R.id.list);

        journeyTask = new JourneyPlannerPost();
        // AsyncTask.execute runs onPreExecute on this thread before returning, so the task's
        // dialog already exists when onDestroy later dismisses it.
        journeyTask.execute(startPlace, endPlace, typeOfTransport, typeOfRoute, when);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_visualizza_percorso, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.toggle_map) {
            // Without a route, not arrived yet or not found, there is nothing to show on the map.
            if (route == null)
                return true;
            // Each tap switches views, and each switch to the map rebuilds its contents through
            // ShowRoutePathOnMap.
            if(!map){
                ShowRoutePathOnMap();
                // The icon shows the view the next tap leads to, so the list icon appears while
                // the map is visible.
                item.setIcon(this.getResources().getDrawable(R.drawable.ic_list_white_24dp));
                map = true;
            }
            else{
                showRoutPathAsList();
                item.setIcon(this.getResources().getDrawable(R.drawable.ic_map_white_24dp));
                map = false;
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only swaps visibility; the list adapter set by onPostExecute stays as it was, so the list
     * needs no reloading.
     */
    private void showRoutPathAsList(){
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setVisibility(View.VISIBLE);
        findViewById(R.id.rl_map).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the map view and restores the map icon; only a back press from the
        // list view leaves the screen.
        if (map == true) {
            showRoutPathAsList();
            MenuItem action_map = menu.findItem(R.id.toggle_map);
            action_map.setIcon(this.getResources().getDrawable(R.drawable.ic_map_white_24dp));
            map = false;
        }
        else
            super.onBackPressed();
    }

    /**
     * Hides the list, shows the map container and requests the map asynchronously; everything
     * drawn happens in onMapReady, which reads the route parts captured just below.
     */
    private void ShowRoutePathOnMap(){
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setVisibility(View.GONE);
        findViewById(R.id.rl_map).setVisibility(View.VISIBLE);
        final SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        final View mapView = fragment.getView();
        mapView.setVisibility(View.VISIBLE);
        // route is set only by a successful fetch; the toggle waits for it.
        final List<RoutePart> routePartList = route.getParts();
        fragment.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // Drawing requires both the fine and the coarse location permission; if either one
                // is missing, the else branch below asks for them instead.
                if (ContextCompat.checkSelfPermission(ShowRouteActivity.this.getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(ShowRouteActivity.this.getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(true);
                    final List<Marker> markerList = new ArrayList<>();
                    int i = 0;
                    for (RoutePart route : routePartList) {
                        // Part start and end coordinates arrive as strings and are parsed here, so
                        // a value that is not a number throws NumberFormatException inside the
                        // callback.
                        double latitude = Double.parseDouble(route.getStart().getLatitude());
                        double longitude = Double.parseDouble(route.getStart().getLongitude());
                        LatLng curPos = new LatLng(latitude, longitude);

                        // Index 0 gets the start marker, the last index gets both its own stop
                        // marker and the end marker, and every other part gets a stop marker at
                        // its start. A single part gets the start and the end marker.
                        if(i==0){ //primo elemento = Partenza
                            // Example: three parts give four markers: a start marker at part 0,
                            // stop markers at the starts of parts 1 and 2, and the end marker at
                            // the end of part 2.
                            markerList.add(mMap.addMarker(new MarkerOptions()
                                    .position(curPos)
                                    .title(route.getStart().getName())
                                    .snippet(route.getStart().getAddress())
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_start))));
                            if (routePartList.size() == 1)
                                markerList.add(mMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(Double.parseDouble(route.getEnd().getLatitude()), Double.parseDouble(route.getEnd().getLongitude())))
                                        .title(route.getEnd().getName())
                                        .snippet(route.getEnd().getAddress())
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_end))));
                        }
                        else if (i==routePartList.size()-1){ //ultimo elemento = Termine

                            // This is the last part's start, the same position as curPos; the stop
                            // marker goes there and the end marker goes at its end.
                            double prevlatitude = Double.parseDouble(route.getStart().getLatitude());
                            double prevlongitude = Double.parseDouble(route.getStart().getLongitude());
                            LatLng prevPos = new LatLng(prevlatitude, prevlongitude);

                            double nextlatitude = Double.parseDouble(route.getEnd().getLatitude());
                            double nextlongitude = Double.parseDouble(route.getEnd().getLongitude());
                            LatLng nextPos = new LatLng(nextlatitude, nextlongitude);

                            markerList.add(mMap.addMarker(new MarkerOptions()
                                    .position(prevPos)
                                    .title(route.getStart().getName())
                                    .snippet(route.getStart().getAddress())
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_busstop))));

                            markerList.add(mMap.addMarker(new MarkerOptions()
                                    .position(nextPos)
                                    .title(route.getEnd().getName())
                                    .snippet(route.getEnd().getAddress())
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_end))));
                        }
                        else{
                            markerList.add(mMap.addMarker(new MarkerOptions()
                                    .position(curPos)
                                    .title(route.getStart().getName())
                                    .snippet(route.getStart().getAddress())
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_busstop))));
                        }
                        i++;
                    }
                    // Custom contents are used for every marker's info window, showing only the
                    // marker title.
                    mMap.setInfoWindowAdapter(new CustomInfoAdapter());
                    mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                        }
                    });

                    // Filled by createPolyline with the polyline points only, so the camera bounds
                    // follow the drawn paths, not the marker positions.
                    final List<LatLng> allPoints = new ArrayList<>();
                    createPolyline(route, allPoints);

                    // The camera move waits for the next layout pass because newLatLngBounds with
                    // padding needs the map view to already have a size.
                    if(mapView.getViewTreeObserver().isAlive())
                        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                for (LatLng point : allPoints) {
                                    builder.include(point);
                                }
                                // LatLngBounds.Builder.build throws IllegalStateException when no
                                // point was included, so at least one part must carry points.
                                LatLngBounds bounds = builder.build();

                                // Get rid of the listener so that it does not fire repeatedly
                                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                //Get the minimum dimension of the map view and use a fraction as padding
                                int minDim = Math.min(mapView.getWidth(), mapView.getHeight());
                                // Example: a 1080 by 1600 pixel map view gives minDim 1080 and a
                                // padding of 108 pixels on each side.
                                final int padding = (int) (minDim*0.10);

                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                            }
                        });
                    // Receives every marker placed above; true keeps them all visible at any zoom.
                    mMap.setOnCameraChangeListener(new OnCameraChangeListener(markerList, true));
                }
                else
                    ActivityCompat.requestPermissions(ShowRouteActivity.this.getThis(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.PERMISSIONS_REQUEST_LOCATION);
            }
        });
    }

    /**
     * Keeps the map's default info window frame and supplies only the inner contents.
     */
    private class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker marker) {
            //Return null in order to use the default info window layout implemented
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Inflated with no parent, as the map renders the returned view itself; it is inflated
            // again each time a window opens.
            View v = ((LayoutInflater)getBaseContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.marker_info_no_arrow_right, null);

            /* The following lines define the layout for the bus stop info title */
            TextView title = (TextView) v.findViewById(R.id.stopName);
            // Only the title, the stop or place name, is shown; the address set as the snippet
            // does not appear in this layout.
            title.setText(marker.getTitle());

            return v;
        }
    }

    /**
     * Turns each route part into its own list of map coordinates, keeping the order of the parts,
     * so createPolyline can draw one separate line per part; a part with no points yields an empty
     * list.
     */
    private List<List<LatLng>> getPointsFromRoute(RouteResult route) {
        List<RoutePart> routeParts = route.getParts();
        List<List<LatLng>> allParts = new ArrayList<>();
        for(RoutePart rp : routeParts){
            List<GeoPoint> gPoints = rp.getPoints();
            List<LatLng> points = new ArrayList<>();
            for (GeoPoint p : gPoints) {
                // GeoPoint coordinates go into LatLng directly, unlike the part start and end
                // coordinates, which are parsed from strings.
                LatLng lp = new LatLng(p.getLatitude(), p.getLongitude());
                points.add(lp);
            }
            allParts.add(points);
        }
        return allParts;
    }

    
    /**
     * Asynchronous task that requests the journey plan for the given places
     * and shows the resulting route parts in the list.
     */
    private class JourneyPlannerPost extends AsyncTask<Object, Void, RouteResult> {

        /**
         * Created in onPreExecute; onPostExecute, onCancelled and the activity's onDestroy all
         * dismiss it.
         */
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getThis());
            dialog.setMessage(getString(R.string.route_finding_in_progress));
            dialog.show();
        }

        @Override
        protected RouteResult doInBackground(Object... params) {
            // The positions match the execute call in onCreate: start place, end place, transport
            // type, route type, time.
            Place start = (Place) params[0];
            Place end = (Place) params[1];
            // The three string parameters are read with toString(), so a missing extra becomes a
            // NullPointerException here.
            String typeOfTransport = params[2].toString();
            String typeOfRoute = params[3].toString();
            String when = params[4].toString();
            // Remains null when any of the four caught exceptions occurs; onPostExecute relies on
            // that.
            RouteResult res = null;

            try {
                res = AutobusAroundMIApp.getInstance().getHttpClient().journeyPlanner(start, end, typeOfTransport, typeOfRoute, when);
            } catch (NetworkNotFoundException e) {
                // The alert must be shown on the UI thread, so each failure posts a runnable
                // instead of building the dialog on this worker thread.
                getThis().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // Evitiamo di abbrutire l'utente eccessivamente
                        long now = System.currentTimeMillis();
                        // The last network error time is kept on the application object, so a
                        // failure within ERROR_VALIDITY_TIME of the previous one shows no dialog
                        // and leaves the task uncancelled.
                        if(now - AutobusAroundMIApp.getInstance().getLastNetworkErrorTimestamp() > Constants.ERROR_VALIDITY_TIME) {
                            getAlertNetworkNotFoundException();
                            AutobusAroundMIApp.getInstance().setLastNetworkErrorTimestamp(now);
                        }
                    }
                });
            } catch (JSONException e) {
                getThis().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        getAlertJSONException();
                    }
                });
            } catch (BadStatusCodeException e) {
                getThis().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        getBadStatusCodeException();
                    }
                });
            } catch(SocketTimeoutException e){
                getThis().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        getSocketTimeoutException();
                    }
                });
            }
            // Either the planned route or null; failures are reported only through the posted
            // runnables.
            return res;
        }

        @Override
        protected void onPostExecute(final RouteResult res) {
            // The progress dialog is closed whether or not a result arrived.
            dialog.dismiss();
            // No result when the request failed without cancelling the task
            if (res == null)
                return;
            // Storing the result here is what lets the map toggle work.
            route = res;
            // The adapter receives the parts together with the route's total distance and time.
            listView.setAdapter(new RouteArrayAdapter(getThis(), res.getParts(), res.getDistance(), res.getTime()));
        }

        @Override
        protected void onCancelled() {
            // Reached when one of the alert methods or onDestroy cancels the task, so the progress
            // dialog does not stay open.
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The fetch no longer reaches this screen, and its progress dialog goes with the window.
        journeyTask.cancel(false);
        journeyTask.dialog.dismiss();
        super.onDestroy();
    }

    public void getAlertNetworkNotFoundException() {
        // Cancelling marks the task so it completes through onCancelled, which closes the progress
        // dialog; the alert then offers the only way onward.
        journeyTask.cancel(true);
        new AlertDialog.Builder(getThis()).setMessage(R.string.error_waiting_time_network).setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                // Both dismissing the dialog and pressing OK go through onBackPressed, which
                // leaves the screen when the list view is showing, the only view possible before a
                // route exists.
                onBackPressed();
            }
        }).setNeutralButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                onBackPressed();
            }
        }).show();
    }

    public void getBadStatusCodeException() {
        // Same pattern as the network alert, with the bad-status message and no throttling.
        journeyTask.cancel(true);
        new AlertDialog.Builder(getThis()).setMessage(R.string.error_status_code).setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                onBackPressed();
            }
        }).setNeutralButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                onBackPressed();
            }
        }).show();
    }

    public void getAlertJSONException() {
        // Same pattern again, for a response that could not be read as JSON.
        journeyTask.cancel(true);
        new AlertDialog.Builder(getThis()).setMessage(R.string.error_json).setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                onBackPressed();
            }
        }).setNeutralButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                onBackPressed();
            }
        }).show();
    }

    public void getSocketTimeoutException() {
        // Same pattern again, for a request that timed out.
        journeyTask.cancel(true);
        new AlertDialog.Builder(getThis()).setMessage(R.string.error_timeout).setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                onBackPressed();
            }
        }).setNeutralButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                onBackPressed();
            }
        }).show();
    }


    /**
     * Gives the inner task and anonymous listeners the activity instance, where a bare this would
     * refer to the inner object.
     */
    private ShowRouteActivity getThis() {
        return this;
    }

}
