/*
 * Renders each stop of a line as a fermata_row with a strip image that draws the line through the
 * list. The image depends on the row's place in the list and on whether the line uses night
 * numbering. The stop name and distance text follow, bold for the closest stop. For urban and
 * extra-urban lines the distance view is collapsed to zero size. A new row is inflated on every
 * call.
 */
package it.dcl.autobusaroundmi.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.TypeOfLine;

import java.util.List;

public class FermataArrayAdapter extends ArrayAdapter<Fermata> {
	private Context context;
	private List<Fermata> listOfStops;
	private TypeOfLine typeOfLine;

	public FermataArrayAdapter(Context context,List<Fermata> listOfStops,TypeOfLine typeOfLine) {
		super(context, R.layout.fermata_row, listOfStops);
		this.context=context;
		this.listOfStops=listOfStops;
		this.typeOfLine = typeOfLine;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Fermata fermata = listOfStops.get(position);
		View rowView = inflater.inflate(R.layout.fermata_row, parent, false);

		ImageView imageView = (ImageView) rowView.findViewById(R.id.row_icon);
		int drawableEnd;
		int drawableStart;
		int drawable;
		// All three drawables switch together to the night variants, so one list never mixes day
		// and night strip pieces.
		if(fermata.getLine().getNightNumber()){
			drawable = R.drawable.linea_notturna;
			drawableEnd = R.drawable.linea_end_notturna;
			drawableStart = R.drawable.linea_start_notturna;
		}else{
			drawableEnd = R.drawable.linea_end;
			drawableStart = R.drawable.linea_start;
			drawable = R.drawable.linea;
		}
		// The first row gets the "end" image and the last row the "start" image. With five stops,
		// position 0 shows linea_end, position 4 shows linea_start and positions 1 to 3 show the
		// plain segment. A one-stop list matches position 0 first and shows only linea_end.
		if (position == 0){
			imageView.setImageResource(drawableEnd);
		}
		else if (position == (listOfStops.size() - 1)){
			imageView.setImageResource(drawableStart);
		} else {
			imageView.setImageResource(drawable);
		}
		TextView fermataName = (TextView) rowView.findViewById(R.id.stopName);
		fermataName.setText(fermata.getName());

		TextView fermataDistance = (TextView) rowView.findViewById(R.id.distance);
		// Hiding the view does not skip the setText below; the distance string is assigned in
		// every case.
		if(fermata.getDistance() == null) {
			fermataDistance.setVisibility(View.GONE);
		}
		fermataDistance.setText(fermata.getDistanceString());
		// Bold on both name and distance picks out the stop marked closest.
		if(fermata.isClosest()) {
			fermataDistance.setTypeface(null, Typeface.BOLD);
			fermataName.setTypeface(null, Typeface.BOLD);
		}

		// Weight 1 gives the name all free width while the zero-sized distance params remove the
		// distance from the row for these line types.
		if(typeOfLine == TypeOfLine.EXTRA_URBAN || typeOfLine == TypeOfLine.URBAN) {
			LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			fermataName.setLayoutParams(nameParams);
			LinearLayout.LayoutParams distanceParams = new LinearLayout.LayoutParams(0, 0, 0f);
			fermataDistance.setLayoutParams(distanceParams);
		}
		return rowView;
	}
}
