/*
 * Stand-in for the Google Maps SDK (a renderer, not rebuilt here: its Maven Central builds need
 * androidx). Only the members the app calls; see GoogleMap for what it shows.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
