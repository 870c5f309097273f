package com.google.android.gms.maps;

/**
 * Maps stand-in: told when the map can take markers.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
