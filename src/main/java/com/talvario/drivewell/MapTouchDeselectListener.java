package com.talvario.drivewell;

import android.view.MotionEvent;
import android.view.View;

/**
 * Map touch listener that zooms back to the route, hides the center button and deselects all map markers.
 */
class MapTouchDeselectListener implements View.OnTouchListener {

    final MapTripFragment owner;

    MapTouchDeselectListener(MapTripFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        owner.zoomToRoute(true);
        owner.centerMapButton.setVisibility(View.GONE);
        // Returning true consumes every touch, so the map does no panning or zooming of its own
        // while this listener is installed.
        owner.mapView.deselectMarkers();
        // Returning true consumes every touch, so the map does no panning or zooming of its own
        // while this listener is installed.
        return true;
    }
}
