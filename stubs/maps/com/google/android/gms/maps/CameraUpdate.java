/*
 * Stand-in for the Google Maps SDK (a renderer, not rebuilt here: its Maven Central builds need
 * androidx). Only the members the app calls; see GoogleMap for what it shows.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
