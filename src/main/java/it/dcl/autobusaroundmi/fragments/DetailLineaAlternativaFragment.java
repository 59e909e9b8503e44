/*
 * Shows the alternative line of the line passed in the fragment arguments, first as a list of its
 * stops and, on request, on a map. onCreateView reads the Linea and TypeOfLine arguments and asks
 * the database helper for the alternative line. It then styles the header badge and fills the list
 * through showStopWithoutDistances. The toggle_map menu item switches between showStopsList and
 * showMap, and the map flag records which one is showing. showMap loads markers and route
 * polylines once the map is ready, then fits the camera after the map view is laid out.
 * onDestroyView removes the map fragment found under map_alt in the activity's fragment manager.
 */
package it.dcl.autobusaroundmi.fragments;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
import it.dcl.autobusaroundmi.adapters.FermataAlternativaArrayAdapter;
import it.dcl.autobusaroundmi.listener.OnCameraChangeListener;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.Linea;
import it.dcl.autobusaroundmi.model.TypeOfLine;
import it.dcl.autobusaroundmi.model.TypeOfTransport;
import it.dcl.autobusaroundmi.utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * DetailLineaAlternativaFragment Class
 */
public class DetailLineaAlternativaFragment extends Fragment {
	private ListView	listView;
	private GoogleMap	mMap;
	private Linea		linea;
	/**
	 * The line resolved from linea through the database. All header text, list items, markers and
	 * route points come from it, not from linea.
	 */
	private Linea		linea_alt;
	private TypeOfLine	typeOfLine;
	private View		rootView;
	/**
	 * True while the map is visible. onOptionsItemSelected reads it to choose which view to show
	 * next and which icon to put on the toggle item.
	 */
	private boolean		map	= false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_dettaglio_linea_alternativa, container, false);
		// The fragment instance is retained across configuration changes, so the fields survive a
		// rotation; the new view shows the list, and the map flag says so.
		setRetainInstance(true);
		map = false;

		// The fragment must be created with an arguments Bundle that holds both LINEA and
		// TYPE_OF_LINE.
		Bundle b = getArguments();
		linea = (Linea) b.getSerializable(Constants.LINEA);
		typeOfLine = (TypeOfLine) b.getSerializable(Constants.TYPE_OF_LINE);
		TextView numeroLinea = (TextView) rootView.findViewById(R.id.numeroLinea);
		TextView nomeLinea = (TextView) rootView.findViewById(R.id.nomeLinea);
		// retrieve the alternative line
		linea_alt = AutobusAroundMIApp.getInstance().getDbHelper().getAlternativeLine(linea);
		nomeLinea.setText(linea_alt.getName());
		// suburb trains
		if (linea_alt.getTypeOfTransport().equals(TypeOfTransport.SUBURB_TRAIN)) {
			numeroLinea.setText("");
			// Suburban trains get an image badge instead of a number. A number that matches none
			// of these cases keeps empty text and the layout's own background.
			switch (linea_alt.getNumber()) {
				case "S1":
					numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s1));
					break;
				case "S2":
					numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s2));
					break;
				case "S3":
					numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s3));
					break;
				case "MXP":
					numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.mxp));
					break;
				case "S4":
					numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s4));
					break;
				case "S5":
					numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s5));
					break;
				case "S6":
					numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s6));
					break;
				case "S8":
					numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s8));
					break;
				case "S9":
					numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s9));
					break;
				case "S11":
					numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s11));
					break;
				case "S13":
					numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s13));
					break;
			}
		} else {
			// other lines show their number
			numeroLinea.setText(linea_alt.getNumber());
		}
		listView = (ListView) rootView.findViewById(android.R.id.list);
		// Night lines replace any badge chosen above with the blue circle. They also switch the
		// list dividers to night blue, one pixel high.
		if (linea_alt.getNightNumber()) {	//NM lines
			numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.circle_blu));
			numeroLinea.setTextColor(AutobusAroundMIApp.getInstance().getResources().getColor(R.color.night_blue));

			ColorDrawable dividerNotte = new ColorDrawable(getResources().getColor(R.color.night_blue));
			listView.setDivider(dividerNotte);
			listView.setDividerHeight(1);
		}
		//set the correct text size for line numbers like NM1-NM2-...
		if (numeroLinea.getText().toString().contains("NM") || linea_alt.getNumber().length() > 3) {
			numeroLinea.setTextSize(15);
		}
		// Every adapter item must be a Fermata. The tapped stop is passed whole as the FERMATA
		// extra to DetailFermataActivity.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				Fermata fermata = (Fermata) a.getItemAtPosition(position);
				Intent i = new Intent(getActivity(), DetailFermataActivity.class);
				i.putExtra(Constants.FERMATA, fermata);
				startActivity(i);
			}
		});
		// no stop distances
		showStopWithoutDistances();
		return rootView;

	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		// Registers this fragment for menu callbacks, so onCreateOptionsMenu and
		// onOptionsItemSelected are called.
		setHasOptionsMenu(true);
		super.onActivityCreated(arg0);
	}

	/**
	 * shows stops list without distances
	 */
	public void showStopWithoutDistances() {
		// load the stops of the alternative line
		List<Fermata> lista = AutobusAroundMIApp.getInstance().getDbHelper().getStopsOfLine(linea_alt);
		// The loaded stops are kept on linea_alt as well as being handed to the adapter.
		linea_alt.setFermate(lista);
		// assign the custom adapter
		FermataAlternativaArrayAdapter fermate = new FermataAlternativaArrayAdapter(getActivity(), lista, typeOfLine);
		listView.setAdapter(fermate);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_dettaglio_linea, menu);
		// The shared line-detail menu is reused here, with the aggiorna and percorso_alternativo
		// items dropped.
		menu.removeItem(R.id.aggiorna);
		menu.removeItem(R.id.percorso_alternativo);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * map button listener
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Starting with map false, a tap shows the map, puts the list icon on the item and
			// sets map to true. The next tap reverses all three.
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
		// Runs each time the view is torn down. With the instance retained, this can happen
		// several times for one fragment object.
		removeMapFragment();
	}

	/**
	 * removes map fragment
	 */
	public void removeMapFragment() {
		// Looks up map_alt in the activity's fragment manager. If nothing is found there, nothing
		// is removed.
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		SupportMapFragment fragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map_alt);
		if (fragment != null) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}
	}

	/**
	 * Only swaps visibility. The map and its markers stay loaded inside the hidden rl_map
	 * container.
	 */
	private void showStopsList() {
		listView.setVisibility(View.VISIBLE);

		rootView.findViewById(R.id.rl_map).setVisibility(View.GONE);

	}

	/**
	 * Each call asks for the map again and reloads stops and route from the database in the ready
	 * callback.
	 */
	private void showMap() {
		listView.setVisibility(View.GONE);

		rootView.findViewById(R.id.rl_map).setVisibility(View.VISIBLE);
		SupportMapFragment mapFragment;
		// The map fragment is looked up in the child fragment manager, so the fragment layout must
		// contain map_alt.
		mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_alt);
		View v = mapFragment.getView();
		v.setVisibility(View.VISIBLE);

		mapFragment.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(final GoogleMap googleMap) {
				DetailLineaAlternativaFragment.this.mMap = googleMap;
				// Stops are read from the database again here, apart from the list loaded by
				// showStopWithoutDistances.
				List<Fermata> stops = AutobusAroundMIApp.getInstance().getDbHelper().getStopsOfLine(linea_alt);
				final List<Marker> markers = new ArrayList<Marker>();

				for (Fermata f : stops) {
					Marker myMarker = null;
					// The marker icon depends on transport type: BUS and BUS_EXTRA_URB share the
					// bus-stop icon, TRAM uses the tram icon and SUBURB_TRAIN uses the train icon.
					if (linea_alt.getTypeOfTransport().equals(TypeOfTransport.BUS) || linea_alt.getTypeOfTransport().equals(TypeOfTransport.BUS_EXTRA_URB)) {
						myMarker = mMap.addMarker(new MarkerOptions()
								.position(f.getLatLng())
								.title(f.getName())
								.snippet(f.getAddress())
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_busstop)));
					} else if (linea_alt.getTypeOfTransport().equals(TypeOfTransport.TRAM)) {
						myMarker = mMap.addMarker(new MarkerOptions()
								.position(f.getLatLng())
								.title(f.getName())
								.snippet(f.getAddress())
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_tram)));
					} else if (linea_alt.getTypeOfTransport().equals(TypeOfTransport.SUBURB_TRAIN)) {
						myMarker = mMap.addMarker(new MarkerOptions()
								.position(f.getLatLng())
								.title(f.getName())
								.snippet(f.getAddress())
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_train)));
					}
					myMarker.setVisible(true);
					markers.add(myMarker);
				}
				// Info windows show only the stop name, supplied by CustomInfoAdapter.
				mMap.setInfoWindowAdapter(new CustomInfoAdapter());
				mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker arg0) {
						Intent i = new Intent(getActivity(), DetailFermataActivity.class);
						// The tapped marker is mapped back to a Fermata by its position through
						// getClosestStopTo.
						i.putExtra(Constants.FERMATA, linea_alt.getClosestStopTo(arg0.getPosition()));
						startActivity(i);
					}
				});
				final View mapView = getChildFragmentManager().findFragmentById(R.id.map_alt).getView();
				// The route comes as several point lists. Each list becomes its own polyline, 7 px
				// wide, and all points are gathered in allPoints so the camera can frame the whole
				// route.
				List<List<LatLng>> lines = AutobusAroundMIApp.getInstance().getDbHelper().getLineRoute(linea_alt);
				final List<LatLng> allPoints = new ArrayList<LatLng>();
				// Holds a colour resource id, not a colour. It is resolved to a colour value
				// inside the loop.
				int color = linea_alt.getNightNumber() ? R.color.night_blue : R.color.orange_marker_icon;
				for (List<LatLng> line : lines) {
					PolylineOptions polOpt = new PolylineOptions();
					polOpt.addAll(line);
					polOpt.width(7);
					polOpt.color(getResources().getColor(color));
					mMap.addPolyline(polOpt);
					allPoints.addAll(line);
				}

				// fit the camera to the whole route once the map view is laid out
				if (mapView.getViewTreeObserver().isAlive()) {
					mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							LatLngBounds.Builder bld = new LatLngBounds.Builder();
							for (LatLng ll : allPoints) {
								bld.include(ll);
							}
							// build() needs at least one point. If the route has none, it throws
							// IllegalStateException.
							LatLngBounds bounds = bld.build();
							// The listener removes itself, so the camera is fitted once and later
							// layouts do not reset the user's pan or zoom.
							mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							// The padding is 10% of the shorter side. For a 1080×1600 view, min is
							// 1080, so the padding is 108 px.
							int pad = (int) (Math.min(mapView.getWidth(), mapView.getHeight()) * 0.1);
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, pad));
						}
					});
				}

				// The markers collected above are handed to the camera-change listener.
				mMap.setOnCameraChangeListener(new OnCameraChangeListener(markers, true));
			}
		});
	}

	/**
	 * Custom adapter for info windows
	 */
	private class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {
		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null makes the map draw its default frame and then call getInfoContents.
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// Inflates marker_info fresh for each window and fills it with the marker title, which
			// is the stop name set in showMap.
			View v = getLayoutInflater(getArguments()).inflate(R.layout.marker_info, null);
			TextView stopName = (TextView) v.findViewById(R.id.stopName);
			stopName.setText(marker.getTitle());
			return v;
		}
	}

}
