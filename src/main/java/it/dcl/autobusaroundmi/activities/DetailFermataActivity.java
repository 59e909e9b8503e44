/*
 * Shows the stops of one transit line as swipeable pages, with a map that follows the page the
 * user is on, plus menu actions to refresh waiting times, toggle a favourite stop and open a
 * timetable. onCreate reads the starting stop from the intent, builds the pager and selects that
 * stop's page; each page selection updates the current stop and the favourite icon, then either
 * builds the map or re-centres it. Building the map draws the route, adds hidden markers for the
 * stops and ends in setUpMap, which asks for location permission if needed and shows only the
 * current stop's marker. The fields fermata, mMap, markers and myMenu are shared by the pager
 * callback, the map callbacks and the menu handlers.
 */
package it.dcl.autobusaroundmi.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import it.dcl.autobusaroundmi.AutobusAroundMIApp;
import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.adapters.DetailFermataPagerAdapter;
import it.dcl.autobusaroundmi.exception.LocalizationProviderDisabledException;
import it.dcl.autobusaroundmi.exception.NetworkNotFoundException;
import it.dcl.autobusaroundmi.fragments.DetailFermataFragment;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.Linea;
import it.dcl.autobusaroundmi.model.TypeOfTransport;
import it.dcl.autobusaroundmi.utils.Constants;
import it.dcl.autobusaroundmi.utils.DatabaseHelper;
import it.dcl.autobusaroundmi.utils.MyLocationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetailFermataActivity extends AppCompatActivity {

    /**
     * Stop of the page being shown; replaced on every page selection, and read by the map code and
     * the timetable dialog.
     */
    private Fermata fermata;
    private Linea linea;
    private DetailFermataPagerAdapter mPagerAdapter;
    private ViewPager mPager;
    /**
     * Null until the first onMapReady; onPageSelected uses this to decide whether the map still
     * has to be built.
     */
    private GoogleMap mMap;
    /**
     * One hidden marker per stop, filled in onMapReady and read by setUpMap to show only the
     * current stop. Start and end markers of regular lines are not stored here, so they are never
     * hidden.
     */
    private Map<Fermata, Marker> markers = new HashMap<>();
    /**
     * Set in onCreateOptionsMenu; null before that, which the favourite-icon code tolerates.
     */
    private Menu myMenu;
    /**
     * Taken from the application singleton when the activity object is created, so the app
     * instance must already exist.
     */
    private DatabaseHelper dbHelper = AutobusAroundMIApp.getInstance().getDbHelper();
    /**
     * Screen size in pixels, used only in prepareMap to adjust the map's layout weight.
     */
    int disp_height;
    int disp_width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display.getSize is tried first; where that method does not exist the older
        // getWidth/getHeight calls are used instead.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError err) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        disp_width = size.x;
        disp_height = size.y;

        Bundle extras = getIntent().getExtras();
        // The intent must carry a Fermata under Constants.FERMATA; its line supplies every page of
        // the pager.
        fermata = (Fermata) extras.get(Constants.FERMATA);
        linea = fermata.getLine();

        setContentView(R.layout.activity_dettaglio_fermata);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Instantiate a ViewPager and a PagerAdapter.
        mPagerAdapter = new DetailFermataPagerAdapter
                (super.getSupportFragmentManager(), linea);
        this.mPager = (ViewPager) findViewById(R.id.pager);
        this.mPager.setHorizontalFadingEdgeEnabled(true);
        this.mPager.setFadingEdgeLength(8);

        // The listener is attached before the adapter and current item are set, so moving to a
        // non-zero starting page runs onPageSelected and builds the map.
        this.mPager.setOnPageChangeListener(changePageListener);

        this.mPager.setAdapter(mPagerAdapter);
        // The stop's number is used directly as the pager index, so it must match the stop's
        // position in linea.getFermate().
        this.mPager.setCurrentItem(fermata.getNumber());

        // setCurrentItem(0) fires no page change, so select the first page by hand
        if (fermata.getNumber() == 0) {
            changePageListener.onPageSelected(0);
        }
    }

    /**
     * Builds the map once: draws the line's route, adds markers for its stops, then hands over to
     * setUpMap. The work after getMapAsync runs later, when the map is ready.
     */
    private void prepareMap() {
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);

        // Only on a display of exactly 320 by 480 pixels, the map view gets a zero width with
        // weight 2 inside its LinearLayout.
        if ((disp_width == 320 && disp_height == 480)) {
            LinearLayout.LayoutParams newParam = new LinearLayout.LayoutParams
                    (0, LinearLayout.LayoutParams.MATCH_PARENT);
            newParam.weight = 2;
            mapFragment.getView().setLayoutParams(newParam);
        }

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // Clears anything previously drawn before adding the route and markers.
                mMap.clear();

                // Bike-sharing lines have no route; every other line draws one polyline per shape
                // returned by the database helper.
                if (!linea.getTypeOfTransport().equals(TypeOfTransport.BIKEMI)) {
                    List<List<LatLng>> route = dbHelper.getLineRoute(linea);
                    for (List<LatLng> shape : route) {
                        PolylineOptions rectOptions = new PolylineOptions();
                        rectOptions.width(7);
                        rectOptions.addAll(shape);
                        // Night lines are drawn in night blue, all others in the orange marker
                        // colour.
                        rectOptions.color(getResources().getColor(linea
                                .getNightNumber() ? R.color
                                .night_blue : R.color.orange_marker_icon));
                        mMap.addPolyline(rectOptions);
                    }
                }

                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning false keeps the map's default marker behaviour, showing the
                        // info window and centring the camera on the marker.
                        return false;
                    }
                });

                List<Fermata> stops = dbHelper.getStopsOfLine(linea);
                int i;
                int max;
                // Alternative and bike-sharing lines get a marker for every stop. Other lines get
                // fixed start and end markers, and the loop covers only the stops in between: with
                // 10 stops, index 0 and 9 get start and end icons and indices 1 to 8 get hidden
                // markers.
                if (linea.isAlternative() || linea.getTypeOfTransport()
                        .equals(TypeOfTransport.BIKEMI)) {
                    i = 0;
                    max = stops.size();
                } else {
                    i = 1;
                    max = stops.size() - 1;

                    mMap.addMarker(new MarkerOptions()
                            .position(stops.get(0).getLatLng())
                            .title(stops.get(0).getName())
                            .snippet(stops.get(0).getAddress())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable
                                    .ic_marker_start)));

                    mMap.addMarker(new MarkerOptions()
                            .position(stops.get(stops.size() - 1).getLatLng())
                            .title(stops.get(stops.size() - 1).getName())
                            .snippet(stops.get(stops.size() - 1).getAddress())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable
                                    .ic_marker_end)));
                }
                for (; i < max; i++) {
                    // The icon depends on the transport type; each branch adds the same marker
                    // apart from its drawable.
                    Marker marker = null;
                    Fermata stop = stops.get(i);
                    if (linea.getTypeOfTransport().equals(TypeOfTransport.BUS) || linea
                            .getTypeOfTransport()
                            .equals(TypeOfTransport.BUS_EXTRA_URB)) {
                        marker = mMap.addMarker(
                                new MarkerOptions()
                                        .position(stop.getLatLng())
                                        .title(stop.getName())
                                        .snippet(stop.getAddress())
                                        .icon(BitmapDescriptorFactory
                                                .fromResource(R.drawable.ic_marker_busstop)));
                    } else if (linea.getTypeOfTransport().equals(TypeOfTransport.TRAM)) {
                        marker = mMap.addMarker(
                                new MarkerOptions()
                                        .position(stop.getLatLng())
                                        .title(stop.getName())
                                        .snippet(stop.getAddress())
                                        .icon(BitmapDescriptorFactory
                                                .fromResource(R.drawable.ic_marker_tram)));
                    } else if (linea.getTypeOfTransport().equals(TypeOfTransport.METRO)) {
                        marker = mMap.addMarker(
                                new MarkerOptions()
                                        .position(stop.getLatLng())
                                        .title(stop.getName())
                                        .snippet(stop.getAddress())
                                        .icon(BitmapDescriptorFactory
                                                .fromResource(R.drawable.
                                                        ic_marker_metro)));
                    } else if (linea.getTypeOfTransport().equals(TypeOfTransport
                            .SUBURB_TRAIN)) {
                        marker = mMap.addMarker(
                                new MarkerOptions()
                                        .position(stop.getLatLng())
                                        .title(stop.getName())
                                        .snippet(stop.getAddress())
                                        .icon(BitmapDescriptorFactory
                                                .fromResource(R.drawable.
                                                        ic_marker_train)));
                    } else if (linea.getTypeOfTransport()
                            .equals(TypeOfTransport.BIKEMI)) {
                        marker = mMap.addMarker(
                                new MarkerOptions()
                                        .position(stop.getLatLng())
                                        .title(stop.getName())
                                        .snippet(stop.getAddress())
                                        .icon(BitmapDescriptorFactory
                                                .fromResource(R.drawable.
                                                        ic_marker_bikestop)));
                    }
                    // Every stored marker starts hidden; setUpMap then shows the one for the
                    // current stop.
                    marker.setVisible(false);
                    markers.put(stop, marker);
                }
                // Called with true so that the user is asked for location permission if it is
                // missing.
                setUpMap(true);
            }
        });
    }

    /**
     * Centres the map for the current stop and shows only that stop's marker. withPermission true
     * allows a permission request and turns on the my-location layer; false is used after a denial
     * so the user is not asked again in a loop.
     */
    private void setUpMap(boolean withPermission) {
        // Both fine and coarse location must be granted. Otherwise permission is requested, and
        // the camera update waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission
                .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission
                .ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (withPermission) {
                mMap.setMyLocationEnabled(true);
            }

            try {
                // The location result arrives through locationResult. If the network or the
                // location provider is unavailable, the camera is placed on the stop at zoom 17
                // instead.
                MyLocationManager locationManager = AutobusAroundMIApp
                        .getInstance().getMyLocationManager();
                locationManager.getLocation(locationResult, this);
            } catch (NetworkNotFoundException | LocalizationProviderDisabledException e) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fermata.getLatLng(), 17));
            }
        } else if (withPermission) {
            // The request code must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(getThis(), new String[]{Manifest.permission
                    .ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.PERMISSIONS_REQUEST_LOCATION);
        } else {
            // After a denial nothing is asked again: the camera goes straight to the stop.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fermata.getLatLng(), 17));
        }

        // Shows the marker whose stop equals the current one and hides all others; this runs in
        // every branch, including while a permission request is pending. Matching relies on
        // Fermata.equals between the database stops and the pager's stops.
        for (Map.Entry<Fermata, Marker> entry : markers.entrySet()) {
            entry.getValue().setVisible(entry.getKey().equals(fermata));
        }
    }

    /**
     * When a location arrives, the camera moves to the current stop at zoom 15; a null location
     * leaves the camera where it is.
     */
    private MyLocationManager.LocationResult locationResult = new MyLocationManager
            .LocationResult(this) {
        @Override
        public void gotLocation(Location location) {
            if (location != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(fermata.getLatLng(), 15));
            }
        }
    };

    private ViewPager.OnPageChangeListener changePageListener = new ViewPager
            .OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Swapping pages switches the current stop, refreshes the star icon, and either builds the
        // map the first time or re-centres it on the new stop.
        @Override
        public void onPageSelected(int position) {
            fermata = linea.getFermate().get(position);
            checkFavouriteStop(myMenu, position);

            if (mMap == null) {
                prepareMap();
            } else {
                setUpMap(true);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Uses the pager's current page as the stop to check.
     */
    private void checkFavouriteStop(Menu menu) {
        checkFavouriteStop(menu, mPager.getCurrentItem());
    }

    /**
     * Item index 1 of the inflated menu is the favourite star, so this depends on the order of
     * items in menu_dettaglio_fermata. Does nothing while the menu is not yet created.
     */
    private void checkFavouriteStop(Menu menu, Integer position) {
        if (menu != null) {
            MenuItem favItem = menu.getItem(1);
            Fermata stop = linea.getFermate().get(position);
            if (stop.isSavedAsFavourite()) {
                favItem.setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));
            } else {
                favItem.setIcon(getResources().getDrawable(R.drawable.ic_star_border_white_24dp));
            }
        }
    }

    /**
     * Items are taken by index 0, 1 and 2: map, favourite and timetable. Suburban trains, bike
     * sharing and alternative lines lose the map item, bike sharing also loses the timetable, and
     * alternative lines lose the favourite star.
     */
    private void hideMenuItems(Menu menu) {
        if (menu != null) {
            MenuItem viewMap = menu.getItem(0);
            MenuItem saveFav = menu.getItem(1);
            MenuItem viewPdf = menu.getItem(2);

            TypeOfTransport typeOfTransport = this.linea.getTypeOfTransport();
            if (typeOfTransport.equals(TypeOfTransport.SUBURB_TRAIN) || typeOfTransport
                    .equals(TypeOfTransport.BIKEMI) || linea.isAlternative()) {
                viewMap.setVisible(false);
                viewMap.setEnabled(false);
            }
            if (typeOfTransport.equals(TypeOfTransport.BIKEMI)) {
                viewPdf.setEnabled(false);
                viewPdf.setVisible(false);
            }
            if (linea.isAlternative()) {
                saveFav.setVisible(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // The menu is often created after the first page selection, so the star icon is set here
        // as well as in onPageSelected.
        inflater.inflate(R.menu.menu_dettaglio_fermata, menu);
        myMenu = menu;

        // The star is set for non-alternative lines and for bike sharing; otherwise it keeps the
        // icon from the menu resource.
        if (!linea.isAlternative() || linea.getTypeOfTransport()
                .equals(TypeOfTransport.BIKEMI)) {
            checkFavouriteStop(myMenu);
        }

        hideMenuItems(myMenu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refresh asks the current page's fragment from the adapter to reload its waiting time;
        // the adapter must return a DetailFermataFragment for that position.
        if (id == R.id.aggiorna) {
            int currentItem = mPager.getCurrentItem();
            DetailFermataFragment fragment = (DetailFermataFragment) mPagerAdapter
                    .getFragment(currentItem);
            fragment.updateWaitingTime();
            return true;
        }
        // Toggles the favourite state of the stop on the current page and updates the star to
        // match. The icon is set after the save or removal even if that call reported an error.
        if (id == R.id.salvaPreferita) {
            int currentItem = mPager.getCurrentItem();
            Fermata fermata = linea.getFermate().get(currentItem);
            if (fermata.isSavedAsFavourite()) {
                removeFavourite(fermata);
                item.setIcon(getResources().getDrawable(R.drawable.ic_star_border_white_24dp));
            } else {
                saveFavourite(fermata);
                item.setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));
            }
            return true;
        }
        // Asks for confirmation first; the OK handler reads the field fermata, which is the
        // current page's stop.
        if (id == R.id.visualizzaPdf) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.view_stop_timetable_pdf);
            alertDialog.setPositiveButton("OK", (dialog, which) -> {
                // Lines whose number starts with "Z" open a fixed web page instead of a per-stop
                // timetable file.
                if (fermata.getLine().getNumber().startsWith("Z")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse
                            (Constants.NORD_EST_URL));
                    startActivity(browserIntent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // This needs an installed app that handles application/pdf; without one the
                    // page stays as it is.
                    intent.setDataAndType(Uri.parse(fermata.getPdfUri()), "application/pdf");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("DETAIL FERMATA", "User has no pdf viewer installed", e);
                    }
                }
            });

            // Cancel only closes the dialog.
            alertDialog.setNegativeButton("Annulla",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            alertDialog.show();

            return true;
        }

        // If we got here, the user's action was not recognized.
        // Invoke the superclass to handle it.
        return super.onOptionsItemSelected(item);

    }

    /**
     * A returned id of -1 is treated as failure. On success the new id is stored on the stop,
     * turning the Long into an Integer through its decimal text.
     */
    private void saveFavourite(Fermata fermata) {
        Long id = dbHelper.saveFavouriteStop(fermata, linea);
        if (id != -1) {
            Toast.makeText(this, getString(R.string.favourite_saved),
                    Toast.LENGTH_SHORT).show();
            fermata.setFavouriteStopId(Integer.parseInt(id.toString()));
        } else {
            Toast.makeText(this, getString(R.string.error_saving_favourite_stop),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success the stored favourite id is cleared so the stop is no longer linked to a saved
     * row; on failure only an error toast is shown.
     */
    private void removeFavourite(Fermata fermata) {
        if (dbHelper.deleteFavouriteStop(fermata.getFavouriteStopId())) {
            Toast.makeText(this, getString(R.string.favourite_removed),
                    Toast.LENGTH_SHORT).show();
            fermata.setFavouriteStopId(null);
        } else {
            Toast.makeText(this, getString(R.string.error_removing_favourite_stop),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result, which is fine location in the requested order, is checked.
        // A denial calls setUpMap(false), which centres on the stop without asking again.
        if (requestCode == Constants.PERMISSIONS_REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                setUpMap(true);
            } else {
                setUpMap(false);
            }
        }
    }

    /**
     * Returns the activity itself for the permission request.
     */
    private DetailFermataActivity getThis() {
        return this;
    }
}
