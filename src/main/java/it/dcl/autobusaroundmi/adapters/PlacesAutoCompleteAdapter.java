/*
 * Backs an autocomplete dropdown of places for journey planning. The filter calls findPlaces on
 * its worker thread, which asks the app's HTTP client for matches; publishResults then swaps in
 * the new list and tells the view to redraw or invalidate. getView binds each place into a row
 * with an icon chosen by origin, its name, and either an address or, for ATM stops, a summary of
 * the lines serving it. Fetch failures surface as dialogs queued on the main thread and yield an
 * empty list.
 */
package it.dcl.autobusaroundmi.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import it.dcl.autobusaroundmi.AutobusAroundMIApp;
import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.exception.BadStatusCodeException;
import it.dcl.autobusaroundmi.exception.NetworkNotFoundException;
import it.dcl.autobusaroundmi.model.Place;
import it.dcl.autobusaroundmi.model.Route;
import it.dcl.autobusaroundmi.utils.Constants;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PlacesAutoCompleteAdapter extends BaseAdapter implements Filterable{

	/**
	 * Starts empty so getCount is 0 before the first query; publishResults replaces the reference
	 * instead of mutating the list.
	 */
	private List<Place> resultList = new ArrayList<Place>();
	private Context mContext;
	/**
	 * Row widgets are kept in fields but reassigned on every getView call, so they only ever point
	 * at the row being bound.
	 */
	private ImageView place_icon;
	private TextView first_line;
	private TextView second_line;
	private TextView third_line;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public PlacesAutoCompleteAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public Place getItem(int position) {
		return resultList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the id, so an id refers to a different place each time a new result
		// list is published.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.dropdown_place_1line,	parent, false);
		}

		place_icon = ((ImageView) convertView.findViewById(R.id.place_icon));
		first_line = ((TextView) convertView.findViewById(R.id.place_firstLine));
		second_line = ((TextView) convertView.findViewById(R.id.place_secondLine));
		third_line = ((TextView) convertView.findViewById(R.id.place_thirdLine));
		
		// Switching on the origin string needs it non-null; an origin with no case leaves whatever
		// icon a recycled row already had.
		switch (getItem(position).getOrigin()) {
			case Constants.ORIGIN_FOURSQUARE:
				place_icon.setImageResource(R.drawable.place_marker);
				break;
			case Constants.ORIGIN_ATM_STOP:
				place_icon.setImageResource(R.drawable.place_busline);
				break;
			case Constants.ORIGIN_ATM_PLACES:
				place_icon.setImageResource(R.drawable.place_street);
				break;
		}

		first_line.setText(getItem(position).getName());

		// ATM stops with a null or empty routes list skip this block and leave second and third
		// lines from a recycled row as they were.
		if (getItem(position).getOrigin().equals(Constants.ORIGIN_ATM_STOP)) {

			List<Route> routes = getItem(position).getRoutes();
			if (routes != null && !routes.isEmpty()) {
				// Several routes are reduced to distinct codes in first-seen order: codes 90, 91,
				// 90 give [90, 91].
				if (routes.size() > 1) {
					List<String> linee = new ArrayList<String>();
					for (Route route : routes) {
						if (!linee.contains(route.getCode())){
							linee.add(route.getCode());
						}
					}
					
					// All routes share one code, so a fixed string is shown without the code and
					// the third line is hidden.
					if (linee.size() == 1) {
						second_line.setText(R.string.prendi_la_linea);
						third_line.setVisibility(View.GONE);
					} else {
						// Joins the codes with commas except after the last: [90, 91, 92] gives
						// "90, 91, 92", placed after the prendi_linee text.
						String linee_string = "";
						int i = 0;
						for (String route : linee) {
							if (i < linee.size() - 1) {
								linee_string = linee_string + route + ", ";
							} else {
								linee_string = linee_string + route;
							}
							i ++;
						}
						second_line.setText(mContext.getString(R.string.prendi_linee) + linee_string);
						// Made visible again because a recycled row may have had it hidden.
						third_line.setVisibility(View.VISIBLE);
						third_line.setText(getItem(position).getAddress() + ", " + getItem(position).getNumber() );
					}
				} else {
					// Reached for a list of size 1.
					Route route = routes.get(0);
					second_line.setText(route.getCode() + " " + route.getName());
					third_line.setVisibility(View.GONE);
				}
			}
		} else {
			second_line.setText(getItem(position).getAddress());
			third_line.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint returns results with null values and count 0, so the old list
				// is kept but the dropdown is invalidated.
				if (constraint != null) {
					
					List<Place> places = findPlaces(constraint.toString());

					// Assign the data to the FilterResults
					filterResults.values = places;
					// A caught failure arrives here as an empty list with count 0.
					filterResults.count = places.size();
				}
				return filterResults;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// The list is swapped here, on the thread that reads it.
				if (results != null && results.values != null) {
					resultList = (List<Place>) results.values;
				}
				// Zero results invalidate rather than notify; resultList has still been swapped to
				// the empty list by then.
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}

	/**
	 * Any listed failure shows a dialog and yields an empty list, so the dropdown simply closes.
	 * performFiltering calls this on a worker thread, so the dialogs are posted to the main one.
	 */
	private List<Place> findPlaces(String input) {
		try {
			// Only these five checked types are caught; any other exception escapes
			// performFiltering.
			return AutobusAroundMIApp.getInstance().getHttpClient().findPlacesForJourney(input);
		} catch (JSONException e) {
			mainHandler.post(this::getAlertJSONException);
		} catch (NetworkNotFoundException e) {
			mainHandler.post(this::getAlertNetworkNotFoundException);
		} catch (UnsupportedEncodingException e) {
			mainHandler.post(this::getAlertUnsupportedEncodingException);
		} catch (BadStatusCodeException e) {
			mainHandler.post(this::getBadStatusCodeException);
		} catch (SocketTimeoutException e) {
			mainHandler.post(this::getSocketTimeoutException);
		}
		return new ArrayList<Place>();
	}
	
	private Context getContext() {
	    return mContext;
	}
	
	/**
	 * Each of the five dialog helpers below shows one message with an OK button whose listener is
	 * empty, so a click only dismisses the dialog; they run on the main thread via mainHandler.
	 */
	private void getAlertUnsupportedEncodingException() {
		new AlertDialog.Builder(getContext())
			.setMessage(R.string.error_encoding)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { }
			}).show();
	}
	
	private void getAlertNetworkNotFoundException() {
		new AlertDialog.Builder(getContext())
			.setMessage(R.string.error_waiting_time_network)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { }
			}).show();
	}
	
	private void getBadStatusCodeException() {
		new AlertDialog.Builder(getContext())
			.setMessage(R.string.error_status_code)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { }
			}).show();
	}
	
	private void getAlertJSONException() {
		new AlertDialog.Builder(getContext())
			.setMessage(R.string.error_json)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
		 	}).show();
	}
	
	private void getSocketTimeoutException() {
		new AlertDialog.Builder(getContext())
			.setMessage(R.string.error_timeout)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
		 	}).show();
	}
}
