/*
 * Lets the user pick a start and a destination from place suggestions and then opens the route
 * between them. Each field has its own PlacesAutoCompleteAdapter and loading spinner. Picking a
 * suggestion stores that Place in the matching field. The search button goes ahead only once both
 * fields hold a place. It then starts ShowRouteActivity with both places, the options "all means
 * of transport" and "fastest", and the current time.
 */
package it.dcl.autobusaroundmi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.activities.ShowRouteActivity;
import it.dcl.autobusaroundmi.adapters.PlacesAutoCompleteAdapter;
import it.dcl.autobusaroundmi.model.JourneyPlannerRequest;
import it.dcl.autobusaroundmi.model.Place;
import it.dcl.autobusaroundmi.utils.Constants;
import it.dcl.autobusaroundmi.utils.DelayAutoCompleteTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Journey planner: start and destination are chosen from the places found as the user types, then
 * ShowRouteActivity shows the route between them.
 */
public class JourneyPlannerFragment extends Fragment {
	/**
	 * Stays null until a row is picked from the start dropdown. A picked place stays stored until
	 * another row replaces it, whatever is typed in the field afterwards.
	 */
	private Place startPlace;
	private Place endPlace;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_journey_planner, container, false);

		DelayAutoCompleteTextView start = (DelayAutoCompleteTextView) rootView.findViewById(R.id.startPlace);
		start.setAdapter(new PlacesAutoCompleteAdapter(getActivity()));
		start.setLoadingIndicator((ProgressBar) rootView.findViewById(R.id.startPlaceLoading));
		// The cast holds only while the adapter's items are Place objects. getItemAtPosition
		// returns the adapter item itself, so any other item type throws ClassCastException here.
		start.setOnItemClickListener((parent, view, position, id) -> startPlace = (Place) parent.getItemAtPosition(position));

		DelayAutoCompleteTextView end = (DelayAutoCompleteTextView) rootView.findViewById(R.id.endPlace);
		end.setAdapter(new PlacesAutoCompleteAdapter(getActivity()));
		end.setLoadingIndicator((ProgressBar) rootView.findViewById(R.id.endPlaceLoading));
		end.setOnItemClickListener((parent, view, position, id) -> endPlace = (Place) parent.getItemAtPosition(position));

		rootView.findViewById(R.id.cercaPercorso).setOnClickListener(v -> {
			// Both places must come from the dropdowns: a typed text alone has no coordinates.
			if (startPlace == null || endPlace == null) {
				Toast.makeText(getActivity(), R.string.choose_places, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(getActivity(), ShowRouteActivity.class);
			// Passed as a Serializable extra, so every object it holds must serialize too: the
			// Category and each Route in its list.
			intent.putExtra(Constants.START_PLACE, startPlace);
			intent.putExtra(Constants.END_PLACE, endPlace);
			// Only the enum constant's name travels, so the receiver has to turn it back with
			// valueOf on the same enum.
			intent.putExtra(Constants.TYPE_OF_TRANSPORT, JourneyPlannerRequest.MeanOfTransport.ALL.name());
			intent.putExtra(Constants.TYPE_OF_ROUTE, JourneyPlannerRequest.JourneyType.FASTER.name());
			// The device clock in the default time zone, to the minute, with no seconds or zone.
			// Locale.ITALY fixes only the format's symbols.
			intent.putExtra(Constants.WHEN, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ITALY).format(new Date()));
			startActivity(intent);
		});
		return rootView;
	}
}
