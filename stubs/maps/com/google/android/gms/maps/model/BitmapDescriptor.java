// Stand-in for the Google Maps Android API (a renderer backed by Google Play services, not served
// by any registry here): only the members the app calls. It draws no map.
package com.google.android.gms.maps.model;

/** An icon, kept as its drawable resource. */
public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
