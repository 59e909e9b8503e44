/*
 * Draws a metro line's stops as rows with a coloured strip image. The image is chosen by line
 * number M1 to M5, with bus images for any other number, and by the row's position and the stop's
 * junction type. A stop flagged as double uses a two-column layout whose second column shows
 * getStopRight with its own strip and click target; other stops use the single layout. Each
 * clickable name opens DetailFermataActivity with the matching Fermata under Constants.FERMATA. A
 * new row is inflated on every call.
 */
package it.dcl.autobusaroundmi.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.activities.DetailFermataActivity;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.TypeOfJunction;
import it.dcl.autobusaroundmi.model.TypeOfLine;
import it.dcl.autobusaroundmi.utils.Constants;

import java.util.List;

public class FermataMetroArrayAdapter extends ArrayAdapter<Fermata> {
	private Context context;
	private List<Fermata> listOfStops;
	public FermataMetroArrayAdapter(Context context,List<Fermata> listOfStops,
									TypeOfLine typeOfLine) {
		super(context, R.layout.fermata_metro_row, listOfStops);
		this.context=context;
		this.listOfStops=listOfStops;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Fermata fermata = listOfStops.get(position);

		int drawableEnd;
		int drawableStart;
		int drawableJunction1to2;
		int drawableJunction2to1;
		int drawable;

		// A switch on a String throws NullPointerException if the line number is null.
		switch(fermata.getLine().getNumber()) {
			case "M1":
				drawableEnd = R.drawable.linea_end_metro_red;
				drawableStart = R.drawable.linea_start_metro_red;
				drawable = R.drawable.linea_red;
				drawableJunction1to2 = R.drawable.linea_bridge_r;
				drawableJunction2to1 = R.drawable.linea_bridge_up_r;
				break;
			case "M2":
				drawableEnd = R.drawable.linea_end_metro_green;
				drawableStart = R.drawable.linea_start_metro_green;
				drawable = R.drawable.linea_green;
				drawableJunction1to2 = R.drawable.linea_bridge_green;
				drawableJunction2to1 = R.drawable.linea_bridge_up_green;
				break;
			case "M3":
				drawableEnd = R.drawable.linea_end_metro_y;
				drawableStart = R.drawable.linea_start_metro_y;
				drawable = R.drawable.linea_yellow;
				// M3, M4 and M5 share the red bridge images; only M2 has its own green ones.
				drawableJunction1to2 = R.drawable.linea_bridge_r;
				drawableJunction2to1 = R.drawable.linea_bridge_up_r;
				break;
			case "M4":
				drawableEnd = R.drawable.linea_end_metro_blu;
				drawableStart = R.drawable.linea_start_metro_blu;
				drawable = R.drawable.linea_blu;
				drawableJunction1to2 = R.drawable.linea_bridge_r;
				drawableJunction2to1 = R.drawable.linea_bridge_up_r;
				break;
			case "M5":
				drawableEnd = R.drawable.linea_end_metro_lilla;
				drawableStart = R.drawable.linea_start_metro_lilla;
				drawable = R.drawable.linea_lilla;
				drawableJunction1to2 = R.drawable.linea_bridge_r;
				drawableJunction2to1 = R.drawable.linea_bridge_up_r;
				break;
			// Here start and end are swapped compared with the metro cases. Position 0 therefore
			// shows linea_end and the last row linea_start, the same order FermataArrayAdapter
			// uses.
			default://Defaults to bus
				drawableEnd = R.drawable.linea_start;
				drawableStart = R.drawable.linea_end;
				drawable = R.drawable.linea;
				drawableJunction1to2 = R.drawable.linea_bridge_r;
				drawableJunction2to1 = R.drawable.linea_bridge_up_r;
				break;
		}

		View rowView;
		ImageView imageView;
		if(fermata.isFermataDoppia()) {
			rowView = inflater.inflate(R.layout.fermata_metro_doppia_row, parent, false);
			// This is the second column's strip; the variable is later reassigned to the first
			// column's image, so only this branch sets line_img2.
			imageView = (ImageView) rowView.findViewById(R.id.line_img2);
			if(fermata.getStopRight() != null) {
				TextView name2 = (TextView) rowView.findViewById(R.id.stopName2);
				name2.setText(fermata.getStopRight().getName());
				name2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Intent intent = new Intent(context, DetailFermataActivity.class);
						intent.putExtra(Constants.FERMATA, fermata.getStopRight());
						context.startActivity(intent);
					}
				});
				// The right stop's own first and last flags pick its image rather than the row
				// position.
				if(fermata.getStopRight().isFirst()) {
					imageView.setImageResource(drawableStart);
				} else if(fermata.getStopRight().isLast()) {
					imageView.setImageResource(drawableEnd);
				} else {
					imageView.setImageResource(drawable);
				}
			} else {
				// INVISIBLE keeps the column's space in the layout while showing nothing.
				imageView.setVisibility(View.INVISIBLE);
			}
		} else {
			//Fermata singola
			rowView = inflater.inflate(R.layout.fermata_metro_row, parent, false);
			// In a single row the emptyText view is a second click target that opens the same stop
			// as the name.
			TextView notif = (TextView) rowView.findViewById(R.id.emptyText);
			notif.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Intent intent = new Intent(context, DetailFermataActivity.class);
					intent.putExtra(Constants.FERMATA,fermata);
					context.startActivity(intent);
				}
			});
		}

		// Both layouts must contain stopName and line_img, because this code runs for either one.
		TextView name = (TextView) rowView.findViewById(R.id.stopName);
		name.setText(fermata.getName());
		name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(context, DetailFermataActivity.class);
				intent.putExtra(Constants.FERMATA,fermata);
				context.startActivity(intent);
			}
		});
		// From here imageView is the first column's strip in both layouts.
		imageView = (ImageView) rowView.findViewById(R.id.line_img);

		// Ends are checked before junctions, so a junction on the first or last row shows the end
		// image. With ten stops, position 0 gets the start image, position 9 the end image, and
		// positions 1 to 8 a bridge or plain segment.
		if (position == 0) {
			imageView.setImageResource(drawableStart);
		} else if (position == (listOfStops.size() - 1)) {
			imageView.setImageResource(drawableEnd);
		} else {
			if(fermata.getTypeOfJunction() == TypeOfJunction.FROM_1_TO_2) {
				imageView.setImageResource(drawableJunction1to2);
			} else if(fermata.getTypeOfJunction() == TypeOfJunction.FROM_2_TO_1) {
				imageView.setImageResource(drawableJunction2to1);
			} else {
				imageView.setImageResource(drawable);
			}
		}
		return rowView;
	}
}
