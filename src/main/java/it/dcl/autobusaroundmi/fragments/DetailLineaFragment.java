/*
 * Shows one transit line's stops, as a list or on a map, from the arguments LINEA and
 * TYPE_OF_LINE. onCreateView fills a header from the line's transport type and picks how the list
 * is loaded: stops by distance from the user's location (getStopsWithPosition), a BikeMI list
 * built after a stall download (BikesStallsData), or stops read straight from the database. The
 * toolbar menu refreshes, opens the alternative route, or swaps the list for a map that drawMap
 * fills with markers and route polylines. The list and the map share stopsList, the progress
 * dialog and the Linea, whose stop list is used to resolve a tapped marker back to a Fermata.
 */
package it.dcl.autobusaroundmi.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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
import it.dcl.autobusaroundmi.activities.DetailFermataActivity;
import it.dcl.autobusaroundmi.adapters.FermataArrayAdapter;
import it.dcl.autobusaroundmi.adapters.FermataBikeMIArrayAdapter;
import it.dcl.autobusaroundmi.adapters.FermataMetroArrayAdapter;
import it.dcl.autobusaroundmi.exception.LocalizationProviderDisabledException;
import it.dcl.autobusaroundmi.exception.NetworkNotFoundException;
import it.dcl.autobusaroundmi.listener.OnCameraChangeListener;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.Linea;
import it.dcl.autobusaroundmi.model.TypeOfLine;
import it.dcl.autobusaroundmi.model.TypeOfTransport;
import it.dcl.autobusaroundmi.utils.Constants;
import it.dcl.autobusaroundmi.utils.MyLocationManager;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class DetailLineaFragment extends Fragment {
    /**
     * Read from the arguments in onCreateView. Each show method also stores a stop list on it,
     * which the map's info-window click later searches.
     */
    private Linea linea;
    /**
     * Chooses how stops are loaded, which menu items stay and whether list rows open a detail
     * screen. It is separate from the Linea's own transport type, which drives the header and map
     * icons.
     */
    private TypeOfLine typeOfLine;
    private ListView listView;
    /**
     * Shared between update and BikesStallsData: the task reuses the dialog update created, so one
     * dialog covers the whole BikeMI load.
     */
    private ProgressDialog dialog;
    private GoogleMap mMap;
    private MyLocationManager.LocationResult locationResult;
    /**
     * True while the map is shown instead of the list; the map menu item flips it and swaps its
     * icon.
     */
    private boolean map = false;
    /**
     * Stops last loaded, used both by the list adapters and by drawMap for its markers.
     */
    List<Fermata> stopsList = new ArrayList<>();
    private View rootView;
    /**
     * Kept so the error alerts can cancel the running stall download.
     */
    private BikesStallsData bikesStallsTask;
    /**
     * Time in milliseconds when a BikeMI list was last shown; null until the first one. It is
     * compared with Constants.TIME_CACHE_CITYBIKE to skip a new download.
     */
    private Long cityBikeWaitingTimeCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // An earlier view is detached from its old parent before a new one is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_dettaglio_linea, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }
        // Keeps this instance, with its fields and the BikeMI cache timestamp, across
        // configuration changes, so onCreateView can run again on the same object; its new view
        // shows the list, and the map flag says so.
        setRetainInstance(true);
        map = false;

        Bundle args = getArguments();
        // Both values must be present in the arguments; nothing here checks for a missing bundle
        // or key.
        linea = (Linea) args.getSerializable(Constants.LINEA);
        typeOfLine = (TypeOfLine) args.getSerializable(Constants.TYPE_OF_LINE);

        TextView nome = (TextView) rootView.findViewById(R.id.nomeLinea);
        nome.setText(linea.getName());
        TextView numero = (TextView) rootView.findViewById(R.id.numeroLinea);
        rootView.findViewById(R.id.rl_listalinee_subheader).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.rl_separator).setVisibility(View.VISIBLE);
        numero.setVisibility(View.VISIBLE);
        nome.setVisibility(View.VISIBLE);

        // METRO and SUBURB_TRAIN lines show a badge drawable chosen by the line number instead of
        // text. A number outside these cases keeps empty text and the default background. BIKEMI
        // hides the whole header, and all other types print the number as text.
        switch (linea.getTypeOfTransport()) {
            case METRO:
                numero.setText("");
                switch (linea.getNumber()) {
                    case "M1":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.m1));
                        break;
                    case "M2":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.m2));
                        break;
                    case "M3":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.m3));
                        break;
                    case "M4":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.m4));
                        break;
                    case "M5":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.m5));
                        break;
                }
                break;
            case SUBURB_TRAIN:
                numero.setText("");
                switch (linea.getNumber()) {
                    case "S1":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s1));
                        break;
                    case "S2":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s2));
                        break;
                    case "S3":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s3));
                        break;
                    case "S4":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s4));
                        break;
                    case "S5":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s5));
                        break;
                    case "S6":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s6));
                        break;
                    case "S8":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s8));
                        break;
                    case "S9":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s9));
                        break;
                    case "MXP":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.mxp));
                        break;
                    case "S11":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s11));
                        break;
                    case "S13":
                        numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s13));
                        break;
                }
                break;
            case BIKEMI:
                rootView.findViewById(R.id.rl_listalinee_subheader).setVisibility(View.GONE);
                rootView.findViewById(R.id.rl_separator).setVisibility(View.GONE);
                numero.setVisibility(View.GONE);
                nome.setVisibility(View.GONE);
                break;
            default:
                numero.setText(linea.getNumber());
                break;
        }

        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setFastScrollEnabled(true);

        // Runs after the type switch, so a night line's circle background replaces any badge set
        // above. The divider also turns night blue, at 1 px.
        if (linea.getNightNumber()) {
            numero.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.circle_blu));
            numero.setTextColor(AutobusAroundMIApp.getInstance().getResources().getColor(R.color.night_blue));
            Drawable divider = new ColorDrawable(getResources().getColor(R.color.night_blue));
            listView.setDivider(divider);
            listView.setDividerHeight(1);
        }

        // Long numbers are shrunk to size 15: for example "1234" has four characters, and any text
        // containing "NM" is shrunk too. Metro and suburban badges have empty text, so only their
        // number length counts, and "S13" or "MXP" (three characters) keep the default size.
        if (!linea.getTypeOfTransport().equals(TypeOfTransport.BIKEMI)) {
            if (numero.getText().toString().contains("NM") || linea.getNumber().length() > 3) {
                numero.setTextSize(15);
            }
        }
        // Tapping a row opens DetailFermataActivity for that row's Fermata. For TypeOfLine.METRO
        // the listener is removed again below, so metro rows open nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long arg3) {
                Fermata fermata = (Fermata) av.getItemAtPosition(position);

                Intent intent = new Intent(DetailLineaFragment.this.getActivity(),
                        DetailFermataActivity.class);

                intent.putExtra(Constants.FERMATA, fermata);
                startActivity(intent);
            }
        });


        // NEAR goes through update, which waits for a location and then sorts by distance. The
        // other types load straight from the database without distances.
        if (typeOfLine == TypeOfLine.NEAR) {
            update();
        } else if (typeOfLine == TypeOfLine.METRO) {
            listView.setOnItemClickListener(null);
            showStopsMetroWithoutDistance();
        } else if (typeOfLine == TypeOfLine.TRAIN_SUB) {
            showStopsSuburbanTrainWithoutDistance();
        } else if (typeOfLine == TypeOfLine.BIKEMI) {
            showStopsBikeMI();
        } else {
            showStopsWithoutDistance();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Needed so the system calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        this.setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Loads the stops in database order, stores them on the Linea for later marker lookup, and
     * shows them with the plain adapter.
     */
    public void showStopsWithoutDistance() {
        stopsList = AutobusAroundMIApp.getInstance().getDbHelper().getStopsOfLine(linea);
        linea.setFermate(stopsList);
        listView.setAdapter(new FermataArrayAdapter(getActivity(), stopsList, typeOfLine));
    }

    /**
     * The list uses the metro query, while the Linea gets the generic stop list. A marker tap on
     * the map is therefore resolved against the generic list.
     */
    public void showStopsMetroWithoutDistance() {
        stopsList = AutobusAroundMIApp.getInstance().getDbHelper().getStopsMetroLine(linea);
        linea.setFermate(AutobusAroundMIApp.getInstance().getDbHelper().getStopsOfLine(linea));
        listView.setAdapter(new FermataMetroArrayAdapter(getActivity(), stopsList, typeOfLine));
    }

    public void showStopsSuburbanTrainWithoutDistance() {
        showStopsWithoutDistance();
    }

    /**
     * The list is not shown here: BikesStallsData shows it once stall data is fetched or taken
     * from the cache.
     */
    public void showStopsBikeMI() {
        stopsList = AutobusAroundMIApp.getInstance().getDbHelper().getStopsOfLine(linea);
        linea.setFermate(stopsList);
        bikesStallsTask = new BikesStallsData();
        bikesStallsTask.execute(stopsList);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_dettaglio_linea, menu);

        // Refresh stays only for types whose list depends on live data, such as NEAR and BIKEMI.
        // Static lists from the database lose it.
        if (typeOfLine == TypeOfLine.URBAN || typeOfLine == TypeOfLine.EXTRA_URBAN ||
                typeOfLine == TypeOfLine.METRO || typeOfLine == TypeOfLine.TRAIN_SUB) {
            menu.removeItem(R.id.aggiorna);
        }
        // This is a database query each time the menu is built; the item is dropped when the line
        // has no alternative.
        if (!hasAlternativa()) {
            menu.removeItem(R.id.percorso_alternativo);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.aggiorna:
                update();
                return true;
            case R.id.percorso_alternativo:
                // The alternative-route fragment gets the same line and type and replaces this one
                // in content_frame. It is added to the back stack under this fragment's tag, so
                // Back returns here. The map fragment is removed first.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle fragmentArgs = new Bundle();
                fragmentArgs.putSerializable(Constants.TYPE_OF_LINE, typeOfLine);
                fragmentArgs.putSerializable(Constants.LINEA, linea);
                removeMapFragment();
                DetailLineaAlternativaFragment fragment = new DetailLineaAlternativaFragment();
                fragment.setArguments(fragmentArgs);
                fragmentManager.beginTransaction().addToBackStack(this.getTag()).replace(R.id.content_frame, fragment).commit();
                return true;
            // The icon always shows the view the user can switch to: a list icon while the map is
            // visible, a map icon while the list is.
            case R.id.toggle_map:
                if (!map) {
                    showMap();
                    item.setIcon(getResources().getDrawable(R.drawable.ic_list_white_24dp));
                    map = true;
                } else {
                    showStopsList();
                    item.setIcon(getResources().getDrawable(R.drawable.ic_map_white_24dp));
                    map = false;
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map fragment is removed only while the activity lives on, for example when another
        // fragment replaces this one.
        if (!getActivity().isFinishing())
            removeMapFragment();
    }

    /**
     * Looks up the map by its id in the activity's fragment manager and commits its removal if one
     * is found; otherwise it does nothing.
     */
    public void removeMapFragment() {
        SupportMapFragment fragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
        if (fragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * True when the database returns an alternative line for this Linea.
     */
    public boolean hasAlternativa() {
        return AutobusAroundMIApp.getInstance().getDbHelper().getAlternativeLine(linea) != null;
    }

    /**
     * Hides the map container without removing the map, so showing the map again reuses it.
     */
    private void showStopsList() {
        listView.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.rl_map).setVisibility(View.GONE);
    }

    private void showMap() {
        listView.setVisibility(View.GONE);
        rootView.findViewById(R.id.rl_map).setVisibility(View.VISIBLE);

        // The map fragment is expected inside this fragment's own layout, so it is looked up
        // through the child fragment manager.
        SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
        View mapView = mapFragment.getView();
        mapView.setVisibility(View.VISIBLE);

        // The map's stops are reloaded on each showing, with the metro query for METRO transport
        // and the generic one otherwise. This overwrites stopsList for later draws.
        if (linea.getTypeOfTransport().equals(TypeOfTransport.METRO)) {
            stopsList = AutobusAroundMIApp.getInstance().getDbHelper().getStopsMetroLine(linea);
        } else {
            stopsList = AutobusAroundMIApp.getInstance().getDbHelper().getStopsOfLine(linea);
        }
        // The map arrives asynchronously, so all drawing waits for onMapReady. mMap stays unset
        // until then.
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;

                // Both location permissions are needed to show the user's position. Otherwise they
                // are requested, and onRequestPermissionsResult draws the map once answered.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    drawMap(true);
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.PERMISSIONS_REQUEST_LOCATION);
                }
            }
        });
    }

    /**
     * Draws start and end markers, one marker per stop, the route, an info-window handler and the
     * camera fit. myLocation true also turns on the blue position layer, which needs the location
     * permission.
     */
    void drawMap(boolean myLocation) {
        try {
            // Clears what an earlier showing drew, so markers and route are not duplicated.
            mMap.clear();
            // setMyLocationEnabled throws SecurityException without the permission; the catch at
            // the end logs it.
            if (myLocation)
                mMap.setMyLocationEnabled(true);
            // Non-bike lines get explicit start and end markers from the first and last entries of
            // stopsList, so the list must not be empty here.
            if (!linea.getTypeOfTransport().equals(TypeOfTransport.BIKEMI)) {
                mMap.addMarker(new MarkerOptions()
                        .position(stopsList.get(0).getLatLng()).title(stopsList.get(0).getName())
                        .snippet(stopsList.get(0).getAddress()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_start)));
                mMap.addMarker(new MarkerOptions()
                        .position(stopsList.get(stopsList.size() - 1).getLatLng()).title(stopsList.get(stopsList.size() - 1).getName())
                        .snippet(stopsList.get(stopsList.size() - 1).getAddress()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_end)));
            }

            List<Marker> stopMarkers = new ArrayList<>();
            int i = 0;
            for (Fermata fermata : stopsList) {
                Marker marker = null;
                // The marker icon depends on the Linea's transport type. Metro stops use the start
                // or end icon when the stop is flagged first or last.
                if (linea.getTypeOfTransport().equals(TypeOfTransport.BUS) || linea.getTypeOfTransport().equals(TypeOfTransport.BUS_EXTRA_URB)) {
                    marker = mMap.addMarker(new MarkerOptions()
                            .position(fermata.getLatLng()).title(fermata.getName())
                            .snippet(fermata.getAddress()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_busstop)));
                } else if (linea.getTypeOfTransport().equals(TypeOfTransport.TRAM)) {
                    marker = mMap.addMarker(new MarkerOptions()
                            .position(fermata.getLatLng()).title(fermata.getName())
                            .snippet(fermata.getAddress()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_tram)));
                } else if (linea.getTypeOfTransport().equals(TypeOfTransport.METRO)) {
                    int iconId;
                    if (fermata.isFirst()) {
                        iconId = R.drawable.ic_marker_start;
                    } else if (fermata.isLast()) {
                        iconId = R.drawable.ic_marker_end;
                    } else {
                        iconId = R.drawable.ic_marker_metro;
                    }
                    marker = mMap.addMarker(new MarkerOptions()
                            .position(fermata.getLatLng()).title(fermata.getName())
                            .snippet(fermata.getAddress()).icon(BitmapDescriptorFactory.fromResource(iconId)));
                } else if (linea.getTypeOfTransport().equals(TypeOfTransport.SUBURB_TRAIN)) {
                    marker = mMap.addMarker(new MarkerOptions()
                            .position(fermata.getLatLng()).title(fermata.getName())
                            .snippet(fermata.getAddress()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_train)));
                } else if (linea.getTypeOfTransport().equals(TypeOfTransport.BIKEMI)) {
                    marker = mMap.addMarker(new MarkerOptions()
                            .position(fermata.getLatLng()).title(fermata.getName())
                            .snippet(fermata.getAddress()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_bikestop)));
                }

                // For non-bike lines, inner stops start hidden, and only stops strictly inside the
                // list and flagged neither first nor last are handed to the camera listener. For 5
                // stops with index 0 first and index 4 last, markers 1 to 3 are hidden and
                // collected, while 0 and 4 stay visible. Every bike marker is collected and left
                // visible.
                if (!linea.getTypeOfTransport().equals(TypeOfTransport.BIKEMI)) {
                    if (!fermata.isFirst() && !fermata.isLast()) {
                        marker.setVisible(false);
                    }
                    if (i > 0 && i < stopsList.size() - 1 && !fermata.isLast() && !fermata.isFirst()) {
                        stopMarkers.add(marker);
                    }
                } else {
                    stopMarkers.add(marker);
                }
                i++;
            }

            // A marker tap opens the stop the Linea finds closest to the marker's position. It is
            // not looked up by the marker itself.
            mMap.setInfoWindowAdapter(new CustomInfoAdapter());
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(Marker marker) {
                    Intent intent = new Intent(DetailLineaFragment.this.getActivity(),
                            DetailFermataActivity.class);
                    intent.putExtra(Constants.FERMATA, linea.getClosestStopTo(marker.getPosition()));
                    startActivity(intent);
                }
            });

            // The camera fits the route points for non-bike lines, or the bike station positions.
            // This list must hold at least one point, since the bounds builder cannot build from
            // none.
            final List<LatLng> allPoints = new ArrayList<>();
            if (!linea.getTypeOfTransport().equals(TypeOfTransport.BIKEMI)) {
                createPolyline(allPoints);
            } else {
                addMarkersLatLngToPointsList(stopMarkers, allPoints);
            }

            final View mapView = getChildFragmentManager().findFragmentById(R.id.map).getView();
            // newLatLngBounds with padding needs the map view's measured size, so the camera moves
            // on the first layout pass. The listener then removes itself, so it runs once.
            if (mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                        for (LatLng latLng : allPoints) {
                            boundsBuilder.include(latLng);
                        }

                        LatLngBounds bounds = boundsBuilder.build();
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Padding is 10% of the shorter side: for a 1080 x 1920 px view, that is
                        // 108 px on each edge.
                        int size = (int) (Math.min(mapView.getWidth(), mapView.getHeight()) * 0.10);
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, size));
                    }
                });
            }

            // The camera listener gets the collected stop markers and a flag saying whether this
            // is a BikeMI list.
            mMap.setOnCameraChangeListener(new OnCameraChangeListener(stopMarkers, typeOfLine == TypeOfLine.BIKEMI));

        } catch (SecurityException e) {
            Log.d("SecurityException", e.getMessage());
        }
    }

    /**
     * Copies each marker's position into destList as a new LatLng.
     */
    private void addMarkersLatLngToPointsList(List<Marker> markers, List<LatLng> destList) {
        for (Marker marker : markers) {
            destList.add(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude));
        }
    }

    /**
     * Each route segment from the database becomes its own polyline 7 px wide, and its points are
     * also added to allPoints for the camera bounds.
     */
    private void createPolyline(List<LatLng> allPoints) {
        List<List<LatLng>> lineRoute = AutobusAroundMIApp.getInstance().getDbHelper().getLineRoute(linea);
        // Night lines are blue. Otherwise the numbers "M1", "M2", "M3" and "M5" get their own
        // colors, and every other number, "M4" included, is orange.
        int color = linea.getNightNumber() ? R.color.night_blue : linea.getNumber().equals("M1") ? R.color.m1
                : linea.getNumber().equals("M2") ? R.color.m2 : linea.getNumber().equals("M3") ? R.color.m3
                : linea.getNumber().equals("M5") ? R.color.m5 : R.color.orange_marker_icon;
        for (List<LatLng> polyline : lineRoute) {
            PolylineOptions options = new PolylineOptions();
            options.addAll(polyline);
            options.width(7);
            options.color(getResources().getColor(color));
            mMap.addPolyline(options);
            allPoints.addAll(polyline);
        }
    }

    /**
     * With getInfoWindow returning null, the map keeps its default window frame and asks
     * getInfoContents for the inner view, which shows only the marker title.
     */
    private class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoContents(Marker marker) {
            LayoutInflater inflater = (LayoutInflater) rootView.getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, because the map renders this view itself.
            View infoWindow = inflater.inflate(R.layout.marker_info, null);

            TextView stopName = (TextView) infoWindow.findViewById(R.id.stopName);
            stopName.setText(marker.getTitle());

            return infoWindow;
        }

        @Override
        public View getInfoWindow(Marker arg0) {
            return null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The callback is built once on attach and is passed to each location request by update
        // and onRequestPermissionsResult. A null location is ignored. A real one is stored, and
        // only for NEAR does it start the distance-sorted load with the line, latitude and
        // longitude in that order.
        locationResult = new MyLocationManager.LocationResult(getActivity()) {
            @Override
            public void gotLocation(Location loc) {
                if (loc != null) {
                    this.loc = loc;
                    if (typeOfLine == TypeOfLine.NEAR) {
                        showMessageIfNecessary();
                        new getStopsWithPosition().execute(linea, loc.getLatitude(), loc.getLongitude());
                    }
                }
            }
        };
    }

    protected void update() {
        // The progress dialog is dismissed in finally, as soon as the location request has been
        // started, not when results arrive. BikesStallsData takes this dialog over and dismisses
        // it once the stations are shown.
        dialog = new ProgressDialog(getActivity());
        // The wait message depends on the transport: bike stations for BIKEMI, stops otherwise.
        if (!linea.getTypeOfTransport().equals(TypeOfTransport.BIKEMI)) {
            dialog.setMessage(getString(R.string.stops_search_in_progress));
        } else {
            dialog.setMessage(getString(R.string.bikemi_search_in_progress));
        }
        dialog.show();
        try {
            // BIKEMI skips location and goes straight to the stall download. Other lines ask the
            // location manager, and the result arrives later in locationResult.
            if (linea.getTypeOfTransport().equals(TypeOfTransport.BIKEMI)) {
                showStopsBikeMI();
            } else {
                AutobusAroundMIApp.getInstance().getMyLocationManager().getLocation(this.locationResult, getActivity());
            }
        } catch (NetworkNotFoundException | LocalizationProviderDisabledException e) {
            // Without a network or location provider, the list falls back to database order with
            // no distances.
            showStopsWithoutDistance();
        } finally {
            if (!linea.getTypeOfTransport().equals(TypeOfTransport.BIKEMI))
                dialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.PERMISSIONS_REQUEST_LOCATION:
                // Only the first result, the fine-location permission, is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // When granted, a location request is started and the map is drawn with
                        // the position layer. If the request throws, the map is still drawn,
                        // without that layer.
                        AutobusAroundMIApp.getInstance().getMyLocationManager().getLocation(this.locationResult, getActivity());
                        drawMap(true);
                    } catch (NetworkNotFoundException | LocalizationProviderDisabledException e) {
                        drawMap(false);
                    }
                } else {
                    // When refused, the map is drawn without the user's position.
                    drawMap(false);
                }
                return;
        }
    }

    /**
     * Expects params Linea, latitude and longitude as Double. It returns the stops of the line
     * with distances and marks the closest one, and onPostExecute shows them scrolled near it.
     */
    private class getStopsWithPosition extends AsyncTask<Object, Void, List<Fermata>> {
        /**
         * Index of the first row shown after the list is set; it stays null on the metro path,
         * which does not scroll.
         */
        private Integer iVicina;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Fermata> doInBackground(Object... params) {
            Linea linea = (Linea) (params[0]);
            // Metro lines skip the distance search and return their metro stop list unmarked.
            if (linea.getTypeOfTransport().equals(TypeOfTransport.METRO)) {
                return AutobusAroundMIApp.getInstance().getDbHelper().getStopsMetroLine(linea);
            }
            List<Fermata> listFermate = AutobusAroundMIApp.getInstance().getDbHelper().getStopsOfLine(linea, (Double) params[1], (Double) params[2]);
            // Finds the smallest distance; with strict <, the first of equal distances wins. For
            // example, a closest stop at index 7 gives iVicina 4, and one at index 2 gives 0.
            long piuVicina = Long.MAX_VALUE;
            int indexVicina = 0;
            for (int i = 0; i < listFermate.size(); i++) {
                if (listFermate.get(i).getDistance() < piuVicina) {
                    piuVicina = listFermate.get(i).getDistance();
                    indexVicina = i;
                }
            }
            // scroll position: a few stops before the closest one
            iVicina = indexVicina > 3 ? indexVicina - 3 : 0;
            listFermate.get(indexVicina).setClosest(true);
            return listFermate;
        }

        @Override
        protected void onPostExecute(List<Fermata> listFermate) {
            // The Linea's stop list is refreshed from the database so map marker lookups keep
            // working. The rows shown come from the background result.
            linea.setFermate(AutobusAroundMIApp.getInstance().getDbHelper().getStopsOfLine(linea));
            if (linea.getTypeOfTransport().equals(TypeOfTransport.METRO)) {
                listView.setAdapter(new FermataMetroArrayAdapter(getActivity(), listFermate, typeOfLine));
            } else {
                listView.setAdapter(new FermataArrayAdapter(getActivity(), listFermate, typeOfLine));
                listView.setSelection(iVicina);
            }
        }
    }

    /**
     * Takes the stop list as its single parameter, makes sure stall data is present, app-wide in
     * bikeMIvalues, and then shows the list with the BikeMI adapter.
     */
    private class BikesStallsData extends AsyncTask<Object, Void, List<Fermata>> {
        /**
         * Set when cached stall data was reused; onPostExecute then adds
         * Constants.FAKE_LOADING_TIME before showing the list.
         */
        boolean waitForFakingDownload = false;

        @Override
        protected void onPreExecute() {
            // update may already have created and shown the dialog; otherwise a new one is made
            // here.
            if (dialog == null)
                dialog = new ProgressDialog(DetailLineaFragment.this.getActivity());
            dialog.setMessage(getString(R.string.bikemi_search_in_progress));
            dialog.show();
            // The list stays invisible until onPostExecute's runnable shows it again.
            listView.setVisibility(View.INVISIBLE);
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<Fermata> doInBackground(Object... params) {
            final List<Fermata> bikeMIStopList = (List<Fermata>) params[0];
            // The cache is used only when app-wide stall data exists and this fragment showed a
            // list within Constants.TIME_CACHE_CITYBIKE milliseconds. The first load, with a null
            // timestamp, always downloads.
            if (AutobusAroundMIApp.getInstance().bikeMIvalues != null &&
                    cityBikeWaitingTimeCache != null && System.currentTimeMillis() - cityBikeWaitingTimeCache <= Constants.TIME_CACHE_CITYBIKE) {
                waitForFakingDownload = true;
                return bikeMIStopList;
            }
            try {
                AutobusAroundMIApp.getInstance().bikeMIvalues = AutobusAroundMIApp.getInstance().getHttpClient().getBikesStalls();
                waitForFakingDownload = false;
            } catch (SocketTimeoutException e) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getSocketTimeoutException();
                    }
                });
            } catch (JSONException e) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        getAlertJSONException();
                    }
                });
            } catch (NetworkNotFoundException e) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        long now = System.currentTimeMillis();
                        // A network error alert is shown at most once per
                        // Constants.ERROR_VALIDITY_TIME across the app. The shared timestamp is
                        // updated only when an alert is actually shown.
                        if (now - AutobusAroundMIApp.getInstance().getLastNetworkErrorTimestamp() > Constants.ERROR_VALIDITY_TIME) {
                            getAlertNetworkNotFoundException();
                            AutobusAroundMIApp.getInstance().setLastNetworkErrorTimestamp(now);
                        }
                    }
                });
            }
            // The same stop list is returned whether the download worked or not; only the app-wide
            // stall values change.
            return bikeMIStopList;
        }

        @Override
        protected void onPostExecute(final List<Fermata> bikeMIStopList) {
            // when the cached values were used, show the list after a short delay
            long delay = waitForFakingDownload ? Constants.FAKE_LOADING_TIME : 0;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                    listView.setAdapter(new FermataBikeMIArrayAdapter(getActivity(), bikeMIStopList, typeOfLine));
                    // The cache window starts when the list is shown, not when the data was
                    // downloaded, so a cached showing extends it.
                    cityBikeWaitingTimeCache = System.currentTimeMillis();
                    if (dialog != null)
                        dialog.dismiss();
                }
            }, delay);
        }

        @Override
        protected void onCancelled() {
            // Called when an error alert cancels the task; it closes the progress dialog.
            dialog.dismiss();
        }
    }

    /**
     * Cancels the stall task and shows the JSON error; both the OK button and cancelling only
     * close the alert. If the task has not finished, AsyncTask runs onCancelled instead of
     * onPostExecute, so the list stays hidden.
     */
    public void getAlertJSONException() {
        bikesStallsTask.cancel(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.error_json)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                })
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                }).show();
    }

    /**
     * Cancels the stall task and shows the network error message, with an OK button that only
     * closes the alert.
     */
    public void getAlertNetworkNotFoundException() {
        bikesStallsTask.cancel(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.error_waiting_time_network)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                })
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                }).show();
    }

    /**
     * Cancels the stall task and shows the timeout message, with an OK button that only closes the
     * alert.
     */
    public void getSocketTimeoutException() {
        bikesStallsTask.cancel(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.error_timeout)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                })
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                }).show();
    }

}
