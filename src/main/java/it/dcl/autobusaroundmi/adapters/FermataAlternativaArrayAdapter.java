/*
 * Renders each stop as a fermata_row with the line icon hidden, showing the stop name and distance
 * text, both in bold for the stop flagged as closest. A fresh row is inflated on every call;
 * convertView is not reused. For urban and extra-urban lines the name takes all spare width and
 * the distance view is collapsed to zero size, so no distance appears there even when one is set.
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

public class FermataAlternativaArrayAdapter extends ArrayAdapter<Fermata> {
	private Context context;
	private List<Fermata> listOfStops;
	private TypeOfLine typeOfLine;
	
	public FermataAlternativaArrayAdapter(Context c,List<Fermata> listOfStops,TypeOfLine typeOfLine) {
		super(c, R.layout.fermata_row, listOfStops);
		this.context=c;
		this.listOfStops=listOfStops;
		this.typeOfLine = typeOfLine;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Fermata fermata = listOfStops.get(position);
		View rowView = inflater.inflate(R.layout.fermata_row, parent, false);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.row_icon);
		// GONE rather than INVISIBLE, so the icon column takes no space in the row.
		imageView.setVisibility(View.GONE);

		TextView fermataName = (TextView) rowView.findViewById(R.id.stopName);
		fermataName.setText(fermata.getName());

		TextView fermataDistance = (TextView) rowView.findViewById(R.id.distance);
		// A missing distance only hides the view; the text is still assigned just below from
		// getDistanceString.
		if(fermata.getDistance() == null) {
			fermataDistance.setVisibility(View.GONE);
		}
		fermataDistance.setText(fermata.getDistanceString());
		// Only the closest stop gets bold text, which marks it out in the list.
		if(fermata.isClosest()) {
			fermataDistance.setTypeface(null, Typeface.BOLD);
			fermataName.setTypeface(null, Typeface.BOLD);
		}

		if(typeOfLine == TypeOfLine.EXTRA_URBAN || typeOfLine == TypeOfLine.URBAN) {
			// Weight 1 lets the name fill the row; the RelativeLayout WRAP_CONTENT constants are
			// inherited from ViewGroup.LayoutParams and equal the LinearLayout ones.
			LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			fermataName.setLayoutParams(nameParams);
			// Zero width, height and weight make the distance occupy no space whatever visibility
			// was set above.
			LinearLayout.LayoutParams distanceParams = new LinearLayout.LayoutParams(0, 0, 0f);
			fermataDistance.setLayoutParams(distanceParams);
		}
		return rowView;
	}
}
