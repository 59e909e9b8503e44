/*
 * Shows the details of a bike-sharing stop without any loading step. The stop is passed in through
 * the arguments bundle and read back when the view is built. Its stop code, minus the first three
 * characters, is the key into the application-wide bike values map, and the first three entries of
 * that list fill the bikes, stalls and e-bikes fields. The layout's three progress bars are hidden
 * at once.
 */
package it.dcl.autobusaroundmi.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.dcl.autobusaroundmi.AutobusAroundMIApp;
import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.utils.Constants;

import java.util.List;

public class DetailFermataBikeMIFragment extends Fragment {

    /**
     * Stores the stop in the arguments bundle, which Android keeps when it re-creates the
     * fragment, so getFermata can always read it back.
     */
    public static DetailFermataBikeMIFragment newInstance(Fermata fermata) {
        DetailFermataBikeMIFragment fermataFragment = new DetailFermataBikeMIFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(Constants.FERMATA, fermata);
        fermataFragment.setArguments(bundle);
        return fermataFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so no view is built.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_dettaglio_fermata_bikemi, container, false);
        // Show useful information inside view
        TextView bikesLabel = view.findViewById(R.id.bikesLabel);
        bikesLabel.setText(R.string.bikesLabel);

        TextView eBikesLabel = view.findViewById(R.id.eBikesLabel);
        eBikesLabel.setText(R.string.eBikesLabel);
        TextView stallsLabel = view.findViewById(R.id.stallsLabel);
        stallsLabel.setText(R.string.stallsLabel);
        TextView stopTextView = view.findViewById(R.id.titoloFermata);
        TextView lineTextView = view.findViewById(R.id.nomeLinea);

        Fermata fermata = getFermata();
        stopTextView.setText(fermata.getName());
        lineTextView.setText(fermata.getLine().getName());
        // The first three characters of the stop code are dropped to form the map key. For
        // example, a code whose text is "ABC123" gives the key "123".
        String stopNumber = fermata.getStopCode().toString().substring(3);
        List<String> bikeValues = AutobusAroundMIApp.getInstance().getBikeMIvalues().get(stopNumber);

        TextView bikesValue = view.findViewById(R.id.bikesValue);
        TextView stallsValue = view.findViewById(R.id.stallsValue);
        TextView ebikesValue = view.findViewById(R.id.ebikesValue);
        // Index 0 is bikes, 1 is stalls and 2 is e-bikes, so the list for this stop must hold at
        // least three entries.
        bikesValue.setText(bikeValues.get(0));
        stallsValue.setText(bikeValues.get(1));
        ebikesValue.setText(bikeValues.get(2));

        ProgressBar progressBar1 = view.findViewById(R.id.aggiornando);
        ProgressBar progressBar2 = view.findViewById(R.id.aggiornando2);
        ProgressBar progressBar3 = view.findViewById(R.id.aggiornando3);
        progressBar1.setVisibility(View.GONE);
        progressBar2.setVisibility(View.GONE);
        progressBar3.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Reads back the stop stored by newInstance, so the fragment must have been created through
     * that method.
     */
    private Fermata getFermata() {
        Bundle bundle = getArguments();
        return (Fermata) bundle.get(Constants.FERMATA);
    }
}
