/*
 * Stand-in for the Google Maps SDK (a renderer, not rebuilt here: its Maven Central builds need
 * androidx). Only the members the app calls; see GoogleMap for what it shows.
 */
package com.google.android.gms.maps;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Draws no map: the camera's place is a line of text and each marker a button with its position.
 * A tap on a marker goes to the marker listener, a tap beside the markers to the map listener.
 */
public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final LinearLayout view;
    private final TextView camera;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(LinearLayout view) {
        this.view = view;
        camera = new TextView(view.getContext());
        view.addView(camera);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker();
        Button button = new Button(view.getContext());
        button.setText(options.getPosition().latitude + ", " + options.getPosition().longitude);
        button.setOnClickListener(v -> {
            // The listener's result is ignored; in the SDK, false also triggers its default marker
            // handling.
            if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
        });
        view.addView(button);
        return marker;
    }

    public void clear() {
        view.removeViews(1, view.getChildCount() - 1);
    }

    public void animateCamera(CameraUpdate update) {
        camera.setText(update.target.latitude + ", " + update.target.longitude + " (zoom " + update.zoom + ")");
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(final OnMapClickListener listener) {
        // Always passes null, where the SDK passes the tapped LatLng.
        view.setOnClickListener(v -> listener.onMapClick(null));
    }
}
