/*
 * Specialises LineaArrayAdapter for metro lines, using its context and listOfLines fields to
 * render each line as a linea_row. Lines M1 to M5 show a per-line badge drawable as the number
 * view's background with no text. Any other line shows its number as text. The line name follows,
 * and a new row is inflated on every call.
 */
package it.dcl.autobusaroundmi.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.dcl.autobusaroundmi.AutobusAroundMIApp;
import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.model.Linea;

import java.util.List;

public class LineMetroArrayAdapter extends LineaArrayAdapter {
	public LineMetroArrayAdapter(Context c, List<Linea> listOfLines) {
		super(c, listOfLines);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Linea linea = listOfLines.get(position);
		View rowView = inflater.inflate(R.layout.linea_row, parent, false);
		TextView numero = (TextView) rowView.findViewById(R.id.numeroLinea);
		// The number text is cleared first so metro rows show only the badge; the default case
		// writes the number back.
		numero.setText("");
		switch(linea.getNumber()) {
			case "M1":
				// The variable declared in this case stays in scope for the later cases, because a
				// switch body is a single block; those cases only assign it.
				Drawable drawable = AutobusAroundMIApp.getInstance().getResources().getDrawable( R.drawable.m1 );
				numero.setBackgroundDrawable(drawable);
				break;
			case "M2":
				drawable = AutobusAroundMIApp.getInstance().getResources().getDrawable( R.drawable.m2 );
				numero.setBackgroundDrawable(drawable);
				break;
			case "M3":
				drawable = AutobusAroundMIApp.getInstance().getResources().getDrawable( R.drawable.m3 );
				numero.setBackgroundDrawable(drawable);
				break;
			case "M4":
				drawable = AutobusAroundMIApp.getInstance().getResources().getDrawable( R.drawable.m4 );
				numero.setBackgroundDrawable(drawable);
				break;
			case "M5":
				drawable = AutobusAroundMIApp.getInstance().getResources().getDrawable( R.drawable.m5 );
				numero.setBackgroundDrawable(drawable);
				break;
			// Any number outside M1 to M5 gets no background badge, only its text.
			default://Defaults to bus
				numero.setText(linea.getNumber());
				break;
		}
		// The line name is shown the same way for metro and non-metro rows.
		TextView nome = (TextView) rowView.findViewById(R.id.nomeLinea);
		nome.setText(linea.getName());
		
		return rowView;
	}

}
