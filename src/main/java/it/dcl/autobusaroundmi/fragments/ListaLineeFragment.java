/*
 * Shows a list of transit lines, picked by the TypeOfLine argument and read from the app's
 * database helper, and opens a detail fragment when a row is tapped. The fixed categories (urban,
 * suburban rail, extra-urban, metro) fill the list once in onCreateView and keep swipe-to-refresh
 * off. For NEAR, refreshView shows a progress dialog, checks location permissions and asks the
 * app's location manager for a fix. The LocationResult built in onAttach receives that fix, loads
 * nearby lines and swaps the adapter. Permission denials and location exceptions all end in
 * handleLocalizationException, whose retry button calls refreshView again.
 */
package it.dcl.autobusaroundmi.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.dcl.autobusaroundmi.AutobusAroundMIApp;
import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.adapters.LineMetroArrayAdapter;
import it.dcl.autobusaroundmi.adapters.LineSuburbanArrayAdapter;
import it.dcl.autobusaroundmi.adapters.LineaArrayAdapter;
import it.dcl.autobusaroundmi.exception.LocalizationProviderDisabledException;
import it.dcl.autobusaroundmi.exception.NetworkNotFoundException;
import it.dcl.autobusaroundmi.model.Linea;
import it.dcl.autobusaroundmi.model.TypeOfLine;
import it.dcl.autobusaroundmi.utils.Constants;
import it.dcl.autobusaroundmi.utils.MyLocationManager;

import java.util.List;

public class ListaLineeFragment extends Fragment {
	private ListView listView;
	private TextView centerViewText;
	/**
	 * Used only to post and re-post the refreshing runnable below.
	 */
	private Handler handler = new Handler();
	private Button retryButton;
	/**
	 * Created lazily by the first refreshView and then reused, so it stays null for the fixed
	 * categories; hence the null checks in onDestroyView and in the permission-denied branch.
	 */
	private ProgressDialog dialog;
	/**
	 * Assigned in onAttach, which runs before onCreateView, so it already exists when a NEAR list
	 * calls refreshView during view creation.
	 */
	private MyLocationManager.LocationResult locationResult;
	private TypeOfLine typeOfLine;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Reads the tapped Linea and passes it, with the current typeOfLine, to a new
	 * DetailLineaFragment. It clears both app-wide icon flags, then replaces content_frame and
	 * records the swap on the back stack so that Back returns to this list.
	 */
	private AdapterView.OnItemClickListener listaLineeListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			Bundle bundle = new Bundle();
			Linea linea = (Linea) parent.getItemAtPosition(position);

			bundle.putSerializable(Constants.TYPE_OF_LINE, typeOfLine);
			bundle.putSerializable(Constants.LINEA, linea);
			Fragment fragment = new DetailLineaFragment();
			AutobusAroundMIApp.hasReteATMIconToBeShown = false;
			AutobusAroundMIApp.hasReteSuburbIconToBeShown = false;
			fragment.setArguments(bundle);
			fragmentManager.beginTransaction().addToBackStack(ListaLineeFragment.this.getTag()).replace(R.id.content_frame, fragment).commit();
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment must be created with arguments holding a TypeOfLine under
		// Constants.TYPE_OF_LINE. A value that matches no branch below leaves the list without an
		// adapter or a click listener.
		typeOfLine = (TypeOfLine) getArguments().getSerializable(Constants.TYPE_OF_LINE);
		View rootView = inflater.inflate(R.layout.fragment_lista_linee, container, false);
		centerViewText = (TextView) rootView.findViewById(R.id.nessunaLinea);
		retryButton = (Button) rootView.findViewById(R.id.ritenta);
		listView = (ListView) rootView.findViewById(R.id.lista_linee);
		listView.setFastScrollEnabled(true);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshView();
			}
		});

		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only the NEAR list uses pull-to-refresh. It is enabled only when row 0 is first
				// and its top sits at y = 0, so a downward swipe mid-list scrolls the list
				// instead. A list with no child views leaves it disabled.
				if (typeOfLine == TypeOfLine.NEAR){
					boolean enable = false;
					if(listView != null && listView.getChildCount() > 0){
						// check if the first item of the list is visible
						boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
						// check if the top of the first item is visible
						boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
						// enabling or disabling the refresh layout
						enable = firstItemVisible && topOfFirstItemVisible;
					}
					swipeLayout.setEnabled(enable);
				}
			}
		});

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// refreshView starts a new lookup, and the posted runnable then polls the spinner
				// until gotLocation or an error path stops it.
				refreshView();
				handler.post(refreshing);
			}
		});
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		// Every branch sets the click listener. The four fixed categories load synchronously with
		// swipe disabled, while NEAR enables swipe and starts an asynchronous location lookup.
		if (typeOfLine == TypeOfLine.URBAN) {
			swipeLayout.setEnabled(false);
			showAllUrbanLines();
			listView.setOnItemClickListener(listaLineeListener);
		} else if (typeOfLine == TypeOfLine.TRAIN_SUB){
			swipeLayout.setEnabled(false);
			showSuburbanRailLines();
			listView.setOnItemClickListener(listaLineeListener);
		} else if (typeOfLine == TypeOfLine.EXTRA_URBAN){
			swipeLayout.setEnabled(false);
			showAllSubUrbanLines();
			listView.setOnItemClickListener(listaLineeListener);
		} else if (typeOfLine == TypeOfLine.METRO){
			swipeLayout.setEnabled(false);
			showMetro();
			listView.setOnItemClickListener(listaLineeListener);
		} else if (typeOfLine == TypeOfLine.NEAR) {
			swipeLayout.setEnabled(true);
			listView.setOnItemClickListener(listaLineeListener);
			refreshView();
		}
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A null location is ignored, so the dialog and spinner stay up until another result or an
		// error arrives. A real fix is stored in the inherited loc field, and the lines near its
		// latitude and longitude replace the adapter.
		locationResult = new MyLocationManager.LocationResult(activity) {
			@Override
			public void gotLocation(Location loc) {
				if (loc != null) {
					this.loc = loc;
					showMessageIfNecessary();
					List<Linea> linee = AutobusAroundMIApp.getInstance().getDbHelper().getNearLines(loc.getLatitude(), loc.getLongitude());
					listView.setAdapter(new LineaArrayAdapter(activity, linee));
					centerViewText.setVisibility(View.GONE);
					retryButton.setVisibility(View.GONE);
					// The error paths hide the list, so it is shown again here before the dialog
					// is dismissed and the spinner stopped.
					if(!listView.isShown()){
						listView.setVisibility(View.VISIBLE);
					}
					// Non-null here, because refreshView creates the dialog before any location
					// request is made.
					dialog.dismiss();
					swipeLayout.setRefreshing(false);
				}
			}
		};
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The progress dialog belongs to this view's window; refreshView shows it again.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Each of the four loaders reads one category synchronously from the database helper and
	 * installs a fresh adapter. Urban and extra-urban lines share LineaArrayAdapter, while metro
	 * and suburban rail use their own adapters.
	 */
	private void showAllUrbanLines(){
		List<Linea> linee = AutobusAroundMIApp.getInstance().getDbHelper().getUrbanLines();
		LineaArrayAdapter adapter = new LineaArrayAdapter(getActivity(), linee);
		listView.setAdapter(adapter);
	}
	
	private void showAllSubUrbanLines(){
		List<Linea> linee = AutobusAroundMIApp.getInstance().getDbHelper().getSuburbanLines();
		LineaArrayAdapter adapter = new LineaArrayAdapter(getActivity(), linee);
		listView.setAdapter(adapter);
	}
	
	private void showMetro(){
		List<Linea> linee = AutobusAroundMIApp.getInstance().getDbHelper().getMetroLines();
		LineMetroArrayAdapter adapter = new LineMetroArrayAdapter(getActivity(), linee);
		listView.setAdapter(adapter);
	}
	
	private void showSuburbanRailLines(){
		List<Linea> linee = AutobusAroundMIApp.getInstance().getDbHelper().getSuburbanRailLines();
		LineSuburbanArrayAdapter adapter = new LineSuburbanArrayAdapter(getActivity(), linee);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Hides any previous error, shows the progress dialog (created once and reused), then asks for
	 * a location. Both fine and coarse permission must be granted; otherwise they are requested,
	 * and the result arrives in onRequestPermissionsResult under the location request code.
	 */
	private void refreshView(){
	    centerViewText.setVisibility(View.INVISIBLE);
        retryButton.setVisibility(View.INVISIBLE);
        if (dialog == null) {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getDialogMessage());
        }
        dialog.show();
        try {
			if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                MyLocationManager locationManager = AutobusAroundMIApp.getInstance().getMyLocationManager();
                locationManager.getLocation(locationResult, getActivity());
			}else{
				// Asking through the fragment routes the answer to this fragment's
				// onRequestPermissionsResult. The dialog stays up while the system prompt is
				// shown.
				this.requestPermissions( new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.PERMISSIONS_REQUEST_LOCATION);
			}
        }catch (NetworkNotFoundException nnfe) {
            dialog.dismiss();
            swipeLayout.setRefreshing(false);
            listView.setVisibility(View.INVISIBLE);
            handleLocalizationException(getActivity().getString(R.string.error_network_localization));
        } catch (LocalizationProviderDisabledException pdee) {
            dialog.dismiss();
            swipeLayout.setRefreshing(false);
            listView.setVisibility(View.INVISIBLE);
            handleLocalizationException(getActivity().getString(R.string.error_provider_localization));
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		// Only the location request code is handled, and any other code falls through with nothing
		// done.
		switch (requestCode) {
			case Constants.PERMISSIONS_REQUEST_LOCATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						MyLocationManager locationManager = AutobusAroundMIApp.getInstance().getMyLocationManager();
						// Repeats the lookup that refreshView could not make, reusing the same
						// locationResult so that gotLocation fills the list.
						locationManager.getLocation(locationResult, getActivity());
					}
					catch (NetworkNotFoundException nnfe) {
						dialog.dismiss();
						swipeLayout.setRefreshing(false);
						listView.setVisibility(View.INVISIBLE);
						handleLocalizationException(getActivity().getString(R.string.error_network_localization));
					} catch (LocalizationProviderDisabledException pdee) {
						dialog.dismiss();
						swipeLayout.setRefreshing(false);
						listView.setVisibility(View.INVISIBLE);
						handleLocalizationException(getActivity().getString(R.string.error_provider_localization));
					}
				} else {
					if (dialog != null) {
						dialog.dismiss();
					}
					swipeLayout.setRefreshing(false);
					handleLocalizationException(getActivity().getString(R.string.error_provider_localization));
				}
				return;
		}
	}
	private String getDialogMessage() {
        return getString(R.string.location_in_progress);
    }
	
	/**
	 * Only shows the message and the retry button. Callers dismiss the dialog and stop the spinner
	 * themselves.
	 */
	private void handleLocalizationException(String messageText) {
        centerViewText.setText(messageText);
        centerViewText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

	/**
	 * Re-posts itself every 3000 ms while the layout still reports refreshing. Once it stops, it
	 * calls setRefreshing(false) and ends the chain, and each onRefresh starts one such chain.
	 * Exceptions are printed and end the chain.
	 */
	private final Runnable refreshing = new Runnable(){
		public void run(){
			try {
				if(swipeLayout.isRefreshing()){
					handler.postDelayed(this, 3000);
				} else {
					swipeLayout.setRefreshing(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
