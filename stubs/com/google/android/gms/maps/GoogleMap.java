package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps stand-in (the map renderer is not rebuilt): holds the markers that its MapView draws.
 */
public final class GoogleMap {
    final List<MarkerOptions> markers = new ArrayList<>();
    private final MapView view;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        // Gives no Marker, unlike Maps.
        view.invalidate();
    }
}
