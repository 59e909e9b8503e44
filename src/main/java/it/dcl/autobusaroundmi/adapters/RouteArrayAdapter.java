/*
 * Lays out a computed journey as a non-clickable list, one row per route part, with a different
 * layout for the first, middle and last positions. The first row carries the overall time and
 * distance passed to the constructor plus the starting point. Middle rows show either a walk with
 * its distance or a ride with its line and frequency, and the last row shows the arrival point.
 * The line code decides the branch, with "WALK" and "CHANGE" treated specially.
 */
package it.dcl.autobusaroundmi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.model.RoutePart;

import java.util.List;

public class RouteArrayAdapter extends ArrayAdapter<RoutePart> {
	private Context context;
	private List<RoutePart> routePartsList;
	/**
	 * Both are preformatted strings used only in the first row: a time of "25" shows as " 25 min"
	 * and a distance of "800" as " 800m".
	 */
	private String distance;
	private String time;

	public RouteArrayAdapter(Context context, List<RoutePart> routePartsList, String distance, String time) {
		super(context, R.layout.percorso_part_row, routePartsList);
		this.context = context;
		this.routePartsList = routePartsList;
		this.distance = distance;
		this.time = time;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RoutePart routePart = routePartsList.get(position);

		// Position 0 always takes the first-row layout, so a one-part route never gets the arrival
		// layout.
		if (position == 0) { // il primo è diverso dal secondo

			View rowView = inflater.inflate(R.layout.percorso_first_row, parent, false);

			TextView partenza = (TextView) rowView.findViewById(R.id.partenza);
			TextView vaiScendiAllaFermataLabel = (TextView) rowView.findViewById(R.id.vaiScendiAllaFermataLabel);
			TextView fermata = (TextView) rowView.findViewById(R.id.fermata);
			TextView indirizzo_fermata = (TextView) rowView.findViewById(R.id.indirizzo_fermata);
			TextView tempoPercorso = (TextView) rowView.findViewById(R.id.tempoPercorso);
			TextView distanzaPercorso = (TextView) rowView.findViewById(R.id.distanzaPercorso);

			tempoPercorso.setText(" " + time + " min");
			distanzaPercorso.setText(" " + distance + "m");

			// getLine must be non-null since equals is called on it; any line other than WALK is
			// treated here as boarding a vehicle.
			if(routePart.getLine().equals("WALK")){
				// Start shows as address plus street number when known, e.g. "Via Roma" and "5"
				// give "Via Roma 5", otherwise the stop name.
				if (routePart.getStart().getAddress() != null) {
					partenza.setText(routePart.getStart().getAddress());
					if (routePart.getStart().getNumber() != null) {
						partenza.append(" " + routePart.getStart().getNumber());
					}
				} else {
					partenza.setText(routePart.getStart().getName());
				}
				rowView.findViewById(R.id.rl_percorriRow).setVisibility(View.VISIBLE);
				TextView percorri = (TextView) rowView.findViewById(R.id.percorri);
				percorri.setText(routePart.getDistance() + " m");
				vaiScendiAllaFermataLabel.setText("arriva alla fermata: ");
			} else {
				rowView.findViewById(R.id.rl_percorriRow).setVisibility(View.GONE);
				// A ride starts at the stop name with the line in parentheses, e.g. "Stop (linea
				// 90)".
				partenza.setText(routePart.getStart().getName() + " (linea " + routePart.getLine() + ")");
				vaiScendiAllaFermataLabel.setText("scendi alla fermata: ");
			}	

			fermata.setText(routePart.getEnd().getName());
			if (routePart.getEnd().getAddress() != null) {
				indirizzo_fermata.setText("in " + routePart.getEnd().getAddress());
				if (routePart.getEnd().getNumber() != null) {
					indirizzo_fermata.append(" " + routePart.getEnd().getNumber());
				}
			} else {
				// Without an address, the address view is hidden instead of left blank.
				indirizzo_fermata.setVisibility(View.GONE);
			}

			return rowView;
		} else if (position != routePartsList.size() - 1) {

			View rowView = inflater.inflate(R.layout.percorso_part_row, parent, false);

			TextView vaiScendiAllaFermataLabel = (TextView) rowView.findViewById(R.id.vaiScendiAllaFermataLabel);
			TextView fermata = (TextView) rowView.findViewById(R.id.fermata);
			TextView indirizzo_fermata = (TextView) rowView.findViewById(R.id.indirizzo_fermata);
			TextView linea = (TextView) rowView.findViewById(R.id.linea);
			TextView percorri = (TextView) rowView.findViewById(R.id.percorri);
			ImageView percorriImg = (ImageView) rowView.findViewById(R.id.percorriImg);
			ImageView prendiLineaImg = (ImageView) rowView.findViewById(R.id.prendiLineaImg);
			TextView frequenza = (TextView) rowView.findViewById(R.id.frequenza);

			// && binds tighter than ||, so this is WALK, or CHANGE whose distance is not the text
			// "null"; distance arrives as a string and is compared to that literal.
			if(routePart.getLine().equals("WALK") || routePart.getLine().equals("CHANGE") && !routePart.getDistance().equals("null")){

				rowView.findViewById(R.id.lineaLabel).setVisibility(View.GONE);
				linea.setVisibility(View.GONE);

				rowView.findViewById(R.id.frequenzaLabel).setVisibility(View.GONE);

				rowView.findViewById(R.id.percorriLabel).setVisibility(View.VISIBLE);
				percorri.setText(routePart.getDistance() + " m");
				vaiScendiAllaFermataLabel.setText("arriva alla fermata: ");

				prendiLineaImg.setVisibility(View.GONE);
				percorriImg.setVisibility(View.VISIBLE);

			} else {

				rowView.findViewById(R.id.percorriLabel).setVisibility(View.GONE);
				percorri.setVisibility(View.GONE);

				rowView.findViewById(R.id.lineaLabel).setVisibility(View.VISIBLE);
				linea.setVisibility(View.VISIBLE);
				prendiLineaImg.setVisibility(View.VISIBLE);
				percorriImg.setVisibility(View.GONE);

				// A change with no distance names the next line from the first route listed at the
				// end stop, so that stop's route list must be non-empty.
				if(routePart.getLine().equals("CHANGE") && routePart.getDistance().equals("null")){
					linea.setText(routePart.getEnd().getRoutes().get(0).getCode() + " " + routePart.getEnd().getRoutes().get(0).getName());
				} else {
					linea.setText(routePart.getLine());	
				}

				rowView.findViewById(R.id.frequenzaLabel).setVisibility(View.VISIBLE);
				// Frequency in minutes followed by a closing parenthesis, e.g. 10 gives "10 min)".
				frequenza.setText(routePart.getFrequency() + " min)");

				vaiScendiAllaFermataLabel.setText("scendi alla fermata: ");
			}

			fermata.setText(routePart.getEnd().getName());
			if (routePart.getEnd().getAddress() != null) {
				indirizzo_fermata.setText("in " + routePart.getEnd().getAddress());
				if (routePart.getEnd().getNumber() != null) {
					indirizzo_fermata.append(" " + routePart.getEnd().getNumber());
				}
			} else {
				indirizzo_fermata.setVisibility(View.GONE);
			}

			return rowView;
		} else if(position == routePartsList.size() - 1) {

			// Reached for the last position when the list has at least two parts.
			View rowView = inflater.inflate(R.layout.percorso_last_row, parent, false);
			TextView arrivo = (TextView) rowView.findViewById(R.id.arrivo);
			// Only a final walk shows the walking-distance label and its metre value.
			if(routePart.getLine().equals("WALK")){
				rowView.findViewById(R.id.percorriLabel).setVisibility(View.VISIBLE);
				if (routePart.getEnd().getNumber() != null) {
					arrivo.append(routePart.getEnd().getNumber());
				}
				TextView percorri = (TextView) rowView.findViewById(R.id.percorri);
				percorri.setText(routePart.getDistance() + " m");
			} else {
				rowView.findViewById(R.id.percorriLabel).setVisibility(View.GONE);
			}	

			// Arrival shows the address plus number when an address exists, otherwise the stop
			// name.
			if (routePart.getEnd().getAddress() != null) {
				arrivo.setText(routePart.getEnd().getAddress());
				if (routePart.getEnd().getNumber() != null) {
					arrivo.append(" " + routePart.getEnd().getNumber());
				}
			} else {
				arrivo.setText(routePart.getEnd().getName());
			}

			return rowView;
		}	
		return null;
	}

	// Per renderizzare le righe come inattive (non cliccabili)
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
