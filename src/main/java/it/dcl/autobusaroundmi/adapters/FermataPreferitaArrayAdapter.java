/*
 * Lists the user's favourite stops, each row showing the stop name, line number and line name;
 * tapping a row opens DetailFermataActivity with the stop and its line. The remove button asks for
 * confirmation and deletes the favourite through the application's database helper. Only on
 * success does it drop the item from the list, tell the owning fragment when the list became empty
 * and refresh the adapter. getListaFermatePreferite returns the list this adapter holds.
 */
package it.dcl.autobusaroundmi.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import it.dcl.autobusaroundmi.AutobusAroundMIApp;
import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.activities.DetailFermataActivity;
import it.dcl.autobusaroundmi.fragments.FavouriteStopsFragment;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.Linea;
import it.dcl.autobusaroundmi.utils.Constants;

import java.util.List;

public class FermataPreferitaArrayAdapter extends ArrayAdapter<Fermata> {

	private Context context;
	private List<Fermata> listOfStops;
	/**
	 * Overwritten on every bind, so it points at the last bound row's button; each listener is
	 * attached to its own button directly.
	 */
	private ImageButton removeFavourite;
	private FavouriteStopsFragment fragment;

	public FermataPreferitaArrayAdapter(FavouriteStopsFragment f,List<Fermata> listOfStops) {
		super(f.getActivity(), R.layout.fermata_preferita_row, listOfStops);
		this.fragment=f;
		this.context=f.getActivity();
		this.listOfStops=listOfStops;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final Fermata fermata = listOfStops.get(position);
		View rowView = inflater.inflate(R.layout.fermata_preferita_row, parent, false);
		
		TextView fermataName = (TextView) rowView.findViewById(R.id.stopName);
		fermataName.setText(fermata.getName());
		
		removeFavourite=(ImageButton) rowView.findViewById(R.id.cancellaPreferita);
		removeFavourite.setVisibility(View.VISIBLE);
		removeFavourite.setOnClickListener(new View.OnClickListener() {
			// One builder per listener, created with it; each click sets the message and both
			// buttons again before showing.
			final AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
			@Override
			public void onClick(View v) {
				myAlertDialog.setMessage(R.string.remove_favourite_stop);
				myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The favourite is deleted by its stored id, and the list changes only
						// when the database reports success, so the screen and storage stay in
						// step.
						if(AutobusAroundMIApp.getInstance().getDbHelper().deleteFavouriteStop(fermata.getFavouriteStopId())){
							Toast.makeText(context, context.getString(R.string.favourite_removed), Toast.LENGTH_SHORT).show();
							// Removes by the index captured when the row was bound, then
							// notifyDataSetChanged redraws every row so later positions pick up
							// their new indexes.
							listOfStops.remove(position);
							// The empty-state message is triggered once the last favourite is
							// gone, before the list refreshes.
							if(listOfStops.size()==0)
								fragment.showNoFavouriteStopsMessage();
							notifyDataSetChanged();
						}
						else
							Toast.makeText(context, context.getString(R.string.error_removing_favourite_stop), Toast.LENGTH_SHORT).show();
					}});
				myAlertDialog.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//non fare niente
					}});
				myAlertDialog.show();
			}
		});
		rowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(context, DetailFermataActivity.class);
				intent.putExtra(Constants.FERMATA, fermata);
				// The stop's line is sent alongside the stop under Constants.LINEA.
				intent.putExtra(Constants.LINEA, fermata.getLine());
				context.startActivity(intent);
			}
		});
		Linea line = fermata.getLine();
		TextView numeroLinea = (TextView) rowView.findViewById(R.id.numeroLinea);
		numeroLinea.setText(line.getNumber());
		// The same variable is reused for the line-name view; the stop name was already set above.
		fermataName = (TextView) rowView.findViewById(R.id.nomeLinea);
		fermataName.setText(line.getName());
		return rowView;
	}
	
	public List<Fermata> getListaFermatePreferite(){
		return listOfStops;
	}

}
