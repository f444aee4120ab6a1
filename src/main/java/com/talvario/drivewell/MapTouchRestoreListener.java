package com.talvario.drivewell;

import android.view.MotionEvent;
import android.view.View;

/**
 * Listener that restores the 'Center Map' button when the user touches the map.
 */
class MapTouchRestoreListener implements View.OnTouchListener {

    final MapLoadTask owner;

    MapTouchRestoreListener(MapLoadTask owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        owner.fragment.centerMapButton.setVisibility(View.VISIBLE);
        owner.fragment.mapView.deselectMarkers();
        // Returning false lets the map still handle the touch for panning and zooming.
        return false;
    }
}
