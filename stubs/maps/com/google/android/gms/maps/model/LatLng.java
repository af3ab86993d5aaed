/*
 * Stand-in for the Google Maps SDK (a renderer, not rebuilt here: its Maven Central builds need
 * androidx). Only the members the app calls; see GoogleMap for what it shows.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Stores values as given; the SDK clamps latitude and wraps longitude.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
