/*
 * Turns each transit line in a list into a row showing its number box and its name. getView
 * inflates a new row per position and styles the number in a fixed order of priority: night lines
 * get a blue circle and blue text, metro and suburban-train lines have their text replaced by a
 * badge drawable for known codes, and any other line keeps its number as text. Long labels are
 * then shrunk. The context and list fields are protected so LineSuburbanArrayAdapter can build its
 * own rows from the same data.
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
import it.dcl.autobusaroundmi.model.Linea;
import it.dcl.autobusaroundmi.model.TypeOfTransport;

import java.util.List;

public class LineaArrayAdapter extends ArrayAdapter<Linea> {

	protected Context context;
	protected List<Linea> listOfLines;

	public LineaArrayAdapter(Context context, List<Linea> listOfLines) {
		// The same list is handed to ArrayAdapter, so getCount follows it while getView reads it
		// directly by position.
		super(context, R.layout.linea_row, listOfLines);
		this.context = context;
		this.listOfLines = listOfLines;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Linea linea = listOfLines.get(position);

		// Inflated afresh for every position; convertView is ignored.
		View rowView = inflater.inflate(R.layout.linea_row, parent, false);
		TextView numeroLinea = (TextView) rowView.findViewById(R.id.numeroLinea);
		numeroLinea.setText(linea.getNumber());
		
		// Checked first, so a night line keeps its number text and blue styling whatever its
		// transport type.
		if (linea.getNightNumber()) {
			numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.circle_blu));
			numeroLinea.setTextColor(AutobusAroundMIApp.getInstance().getResources().getColor(R.color.night_blue));
		} else if (linea.getTypeOfTransport().equals(TypeOfTransport.METRO)) {
			// Text is cleared before the switch, so a metro code outside M1 to M5 ends up with an
			// empty label and the layout's default background.
			numeroLinea.setText("");
			switch (linea.getNumber()) {
		    case "M1":
		    	numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.m1));
		    	break;
		    case "M2":
		    	numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.m2));
		        break;
		    case "M3":
		    	numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.m3));
		        break;
		    case "M4":
		    	numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.m4));
		        break;
		    case "M5":
		    	numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.m5));
		        break;
			}	
		} else if (linea.getTypeOfTransport().equals(TypeOfTransport.SUBURB_TRAIN)) {
			// Same clearing rule as for metro: a suburban code with no case below, such as S7,
			// shows nothing in the number box.
			numeroLinea.setText("");
			switch (linea.getNumber()) {
		        case "S8":
		        	numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s8));
		        	break;
		        case "S1":
		        	numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s1));
		        	break;
		        case "S2":
		        	numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s2));
		            break;
		        case "S3":
		        	numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s3));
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
		        case "S9":
		        	numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s9));
		            break;
		        case "MXP":
		        	numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.mxp));
		        	break;
		        case "S11":
		        	numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s11));
		        	break;
		        case "S13":
		        	numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s13));
		        	break;
			}
		}
		
		// Reads the label after styling, so badge rows (empty text) are judged by number length
		// only: MXP and S11 have three characters and keep the default size, while any
		// four-character number drops to 15sp.
		if (numeroLinea.getText().toString().contains("NM") || linea.getNumber().length() > 3) {
			numeroLinea.setTextSize(15);
	 	}
		
		TextView nomeLinea = (TextView) rowView.findViewById(R.id.nomeLinea);
		nomeLinea.setText(linea.getName());
		return rowView;
	}
}
