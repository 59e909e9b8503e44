/*
 * Lists the user's favourite stops from the database, or shows a message in their place when there
 * are none. Views are looked up once in onCreateView. The list is reloaded in onStart each time
 * the fragment starts, so favourites changed elsewhere appear on return.
 */
package it.dcl.autobusaroundmi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.dcl.autobusaroundmi.AutobusAroundMIApp;
import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.adapters.FermataPreferitaArrayAdapter;
import it.dcl.autobusaroundmi.model.Fermata;

import java.util.List;

/**
 * FavouriteStopsFragment Class
 */
public class FavouriteStopsFragment extends Fragment {
	ListView	listView;
	TextView	noStops;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_lista_fermate_preferite, container, false);
		listView = (ListView) rootView.findViewById(R.id.lista_fermate);
		noStops = (TextView) rootView.findViewById(R.id.nessunaFermataPreferita);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
        
		// The query runs on the calling (main) thread each time the fragment starts.
		List<Fermata> lista = AutobusAroundMIApp.getInstance().getDbHelper().getFavouriteStops();
        
		// A null or empty result shows the message instead of the list.
		if (lista != null && lista.size() > 0) {
			// The adapter is given the fragment itself rather than a Context.
			FermataPreferitaArrayAdapter fermate = new FermataPreferitaArrayAdapter(this, lista);
			listView.setAdapter(fermate);

			hideNoFavouriteStopsMessage();
		} else {
			showNoFavouriteStopsMessage();
		}

	}

	/**
	 * shows "no favourite message"
	 */
	public void showNoFavouriteStopsMessage() {

		// The list and the message are never visible together; each helper shows one and hides the
		// other.
		listView.setVisibility(View.GONE);
		noStops.setVisibility(View.VISIBLE);
	}

	/**
	 * hides "no favourite message"
	 */
	public void hideNoFavouriteStopsMessage() {

		listView.setVisibility(View.VISIBLE);
		noStops.setVisibility(View.GONE);
	}

}
