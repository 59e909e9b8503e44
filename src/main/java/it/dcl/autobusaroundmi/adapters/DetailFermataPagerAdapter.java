/*
 * Supplies one detail page per stop of a line to a pager. It picks the bike-sharing fragment when
 * the stops belong to a BIKEMI line and the regular stop fragment otherwise. instantiateItem and
 * destroyItem keep a position-to-fragment map in step with the pages the pager currently holds, so
 * getFragment returns the live fragment for a page. The page count follows the stop list read from
 * the line at construction.
 */
package it.dcl.autobusaroundmi.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import it.dcl.autobusaroundmi.fragments.DetailFermataBikeMIFragment;
import it.dcl.autobusaroundmi.fragments.DetailFermataFragment;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.Linea;
import it.dcl.autobusaroundmi.model.TypeOfTransport;

import java.util.List;

public class DetailFermataPagerAdapter extends FragmentStatePagerAdapter {

	private List<Fermata> fermate;
	private SparseArray <Fragment> fragmentsReferences;

	public DetailFermataPagerAdapter(FragmentManager fm,Linea linea) {
		super(fm);
		this.fermate = linea.getFermate();
		this.fragmentsReferences = new SparseArray<>();
	}
	
	@Override
	public Fragment getItem(int position) {
		Fragment newFragment;
		// The transport type is read from the first stop's line for every position, so all pages
		// of one adapter use the same fragment kind; with an empty list getCount returns 0 and
		// this is not reached.
		if(fermate.get(0).getLine().getTypeOfTransport().equals(TypeOfTransport.BIKEMI)) {
			newFragment =  DetailFermataBikeMIFragment.newInstance(fermate.get(position));
		} else {
			newFragment = DetailFermataFragment.newInstance(fermate.get(position));
		}
		return newFragment;
	}

	/**
	 * Every page the pager shows passes here, the ones it restores after recreation without
	 * getItem included.
	 */
	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		// Recording here rather than in getItem also captures fragments the state adapter restores
		// from saved state.
		fragmentsReferences.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		super.destroyItem(container, position, object);
		// Dropping the entry keeps getFragment from returning a fragment the pager has already
		// torn down.
		fragmentsReferences.remove(position);
	}

	@Override
	public int getCount() {
		return fermate.size();
	}
	
	/**
	 * Returns null for a position that is not currently instantiated; the Integer is unboxed, so a
	 * null argument throws NullPointerException.
	 */
	public Fragment getFragment(Integer position){
		return fragmentsReferences.get(position);
	}

}
