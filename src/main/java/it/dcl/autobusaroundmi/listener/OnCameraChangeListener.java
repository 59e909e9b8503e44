/*
 * Shows or hides one fixed set of map markers on each camera change. With showAllMarkers set they
 * are all kept visible; otherwise they appear only at zoom above 14, so at exactly 14 they are
 * hidden.
 */
package it.dcl.autobusaroundmi.listener;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.Collection;

public class OnCameraChangeListener implements GoogleMap.OnCameraChangeListener {
	private Collection<Marker> markers;
	private boolean showAllMarkers;
	
	public OnCameraChangeListener(Collection<Marker> markers, boolean showAllMarkers) {
		this.markers = markers;
		this.showAllMarkers = showAllMarkers;
	}
	
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		if (showAllMarkers) {
			for (Marker m : markers) {
				m.setVisible(true);
			}
		} else {
			if (cameraPosition.zoom > 14) {
				for (Marker m : markers) {
					m.setVisible(true);
				}
			} else {
				for (Marker m : markers) {
					m.setVisible(false);
				}
			}
		}
	}
}
