/*
 * Builds one list row per suburban train line. Each call inflates a fresh row and shows a badge
 * drawable in the number box for recognised codes, or the code as plain text otherwise, then fills
 * in the line name. It reads the context and list stored by LineaArrayAdapter, whose constructor
 * it reuses, and replaces that class's getView entirely.
 */
package it.dcl.autobusaroundmi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.dcl.autobusaroundmi.AutobusAroundMIApp;
import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.model.Linea;

import java.util.List;

/**
 * Because getView is overridden in full, the parent's night-line colouring, metro badges and text
 * shrinking never run for rows built here.
 */
public class LineSuburbanArrayAdapter extends LineaArrayAdapter {

	public LineSuburbanArrayAdapter(Context context, List<Linea> listOfLines) {
		super(context, listOfLines);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Linea linea = listOfLines.get(position);

		// A new row is inflated on every call, and convertView is never reused.
		View rowView = inflater.inflate(R.layout.linea_row, parent, false);
		TextView numeroLinea = (TextView) rowView.findViewById(R.id.numeroLinea);
		// Cleared up front so a matched code shows only its badge; only the default branch writes
		// text back.
		numeroLinea.setText("");
		
		// A string switch compares with equals, so a null number throws NullPointerException;
		// codes with no case, such as S7, fall through to the default and are shown as text.
		switch (linea.getNumber()) {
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
	        case "S8":
	        	numeroLinea.setBackgroundDrawable(AutobusAroundMIApp.getInstance().getResources().getDrawable(R.drawable.s8));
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
	        default:
	            numeroLinea.setText(linea.getNumber());
	            break;
		}
		
		TextView nomeLinea = (TextView) rowView.findViewById(R.id.nomeLinea);
		nomeLinea.setText(linea.getName());
		return rowView;
	}
}
