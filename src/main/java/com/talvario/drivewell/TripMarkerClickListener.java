/*
 * Marker tap handler for the trip map: it slides a hidden score breakdown back in, moves the map
 * to the tapped marker's position with rotation reset to 0, and opens the marker's info window.
 */
package com.talvario.drivewell;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.views.MapView;

final class TripMarkerClickListener implements MapView.OnMarkerClickListener {
    final MapTripFragment fragment;

    TripMarkerClickListener(MapTripFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMarkerClick(Marker marker) {
        if (this.fragment.breakdownHidden) {
            this.fragment.showScoreBreakdown();
        }
        this.fragment.mapView.setLatLng(marker.getPosition());
        this.fragment.mapView.setRotation(0.0f);
        marker.showInfoWindow(this.fragment.mapView);
        return false;
    }
}
