// Stand-in for Mapbox Android SDK's com.mapbox.mapboxsdk.annotations.Marker (not served by any
// registry): a marker added to a MapView. Its info window is a state the MapView keeps (nothing
// is drawn).
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final Icon icon;
    private boolean infoWindowShown;

    Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Icon getIcon() {
        return icon;
    }

    /** Opens this marker's info window on the given map, which closes any other one. */
    public void showInfoWindow(MapView mapView) {
        mapView.selectMarker(this);
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
