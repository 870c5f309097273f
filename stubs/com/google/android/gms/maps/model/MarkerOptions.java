package com.google.android.gms.maps.model;

/**
 * Maps stand-in: where a marker goes.
 */
public final class MarkerOptions {
    LatLng position;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
