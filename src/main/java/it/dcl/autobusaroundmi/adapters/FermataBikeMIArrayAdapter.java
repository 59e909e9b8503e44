/*
 * Renders bike-sharing stations, reusing row views through a ViewHolderItem kept as the view's
 * tag. Availability counts come from a map held on the application instance. Each bind resets the
 * three labels, sets the station name and, when the map exists, fills bikes, stalls and e-bikes
 * from the list stored under a key derived from the stop code.
 */
package it.dcl.autobusaroundmi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.dcl.autobusaroundmi.AutobusAroundMIApp;
import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.TypeOfLine;

import java.util.List;
import java.util.Map;

public class FermataBikeMIArrayAdapter extends ArrayAdapter<Fermata> {

	private Context context;
	private List<Fermata> listOfStops;
	/**
	 * Reassigned on every getView call, so it only refers to the holder of the row currently being
	 * bound.
	 */
	private ViewHolderItem viewHolder;

	public FermataBikeMIArrayAdapter(Context context, List<Fermata> listOfStops, TypeOfLine typeOfLine) {
		super(context, R.layout.fermata_bikemi_row, listOfStops);
		this.context = context;
		this.listOfStops = listOfStops;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Views are looked up once per newly inflated row; recycled rows get their holder back
		// from the tag, avoiding repeated findViewById calls.
		if(rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.fermata_bikemi_row, parent, false);
			viewHolder = new ViewHolderItem();
			viewHolder.stopName = (TextView) rowView.findViewById(R.id.stopName);
			viewHolder.bikesLabel = (TextView) rowView.findViewById(R.id.bikesLabel);
			viewHolder.stallsLabel = (TextView) rowView.findViewById(R.id.stallsLabel);
			viewHolder.eBikesLabel = (TextView) rowView.findViewById(R.id.eBikesLabel);
			viewHolder.bikesValue = (TextView) rowView.findViewById(R.id.bikesValue);
			viewHolder.stallsValue = (TextView) rowView.findViewById(R.id.stallsValue);
			viewHolder.eBikesValue = (TextView) rowView.findViewById(R.id.ebikesValue);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();
		}

		// Labels are set on every bind, recycled rows included, from string resources.
		viewHolder.bikesLabel.setText(R.string.bikesLabel);
		viewHolder.stallsLabel.setText(R.string.stallsLabel);
		viewHolder.eBikesLabel.setText(R.string.eBikesLabel);

		Fermata fermata = listOfStops.get(position);
		if(fermata != null) {
			viewHolder.stopName.setText(fermata.getName());
			Map<String, List<String>> bikeValues = AutobusAroundMIApp.getInstance().bikeMIvalues;
			// While the map is null the value views are left as they are.
			if(bikeValues != null) {
				// The key is the stop code's string without its first three characters; a string
				// "ABC045" gives "045". The list under that key must hold at least three entries,
				// read by index as bikes, stalls and e-bikes.
				List<String> values = bikeValues.get(fermata.getStopCode().toString().substring(3));
				viewHolder.bikesValue.setText(values.get(0));
				viewHolder.stallsValue.setText(values.get(1));
				viewHolder.eBikesValue.setText(values.get(2));
			}
		}

		return rowView;
	}

	/**
	 * Caches the seven text views of one fermata_bikemi_row so binding skips view lookups.
	 */
	static class ViewHolderItem {
		TextView stopName;
		TextView bikesLabel;
		TextView stallsLabel;
		TextView eBikesLabel;
		TextView bikesValue;
		TextView stallsValue;
		TextView eBikesValue;
	}
}
