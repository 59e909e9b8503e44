// Stand-in for the Google Maps Android API (a renderer backed by Google Play services, not served
// by any registry here): only the members the app calls. It draws no map.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers, polylines, camera and listeners it is given, and tells the camera-change
 * listener whenever the camera moves.
 */
public class GoogleMap {
    private final SupportMapFragment fragment;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            cameraPosition = new CameraPosition(update.target, update.zoom);
        } else {
            // The zoom at which the bounds fill the view less its padding, 256 pixels a world at zoom 0.
            View view = fragment.getView();
            // Clamping to one pixel lets a bounds update run before layout, where Google Maps
            // throws IllegalStateException instead.
            double width = Math.max(1, view.getWidth() - 2 * update.padding);
            double height = Math.max(1, view.getHeight() - 2 * update.padding);
            double lngSpan = update.bounds.northeast.longitude - update.bounds.southwest.longitude;
            double latSpan = update.bounds.northeast.latitude - update.bounds.southwest.latitude;
            double zoom = Math.min(Math.log(width * 360 / (256 * Math.max(lngSpan, 1e-6))),
                    Math.log(height * 180 / (256 * Math.max(latSpan, 1e-6)))) / Math.log(2);
            cameraPosition = new CameraPosition(update.bounds.getCenter(), (float) Math.max(2, Math.min(21, zoom)));
        }
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Only stores the flag; Google Maps throws SecurityException here when location permission has
     * not been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** What a person sees and taps on the map, for the tests: the markers, polylines, an info window. */
    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    /**
     * Unlike Google Maps, a true return from the click listener does not stop the info window, and
     * getInfoWindow is never asked before getInfoContents.
     */
    public View showInfoWindow(Marker marker) {
        if (onMarkerClickListener != null) {
            onMarkerClickListener.onMarkerClick(marker);
        }
        return infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
    }

    public void clickInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
