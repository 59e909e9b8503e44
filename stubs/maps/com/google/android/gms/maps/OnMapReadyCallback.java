// Stand-in for the Google Maps Android API (a renderer backed by Google Play services, not served
// by any registry here): only the members the app calls. It draws no map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
