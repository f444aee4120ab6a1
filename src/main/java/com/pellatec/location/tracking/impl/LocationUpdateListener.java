package com.pellatec.location.tracking.impl;

import android.location.Location;

/**
 * Listen for Location updates.
 */
public interface LocationUpdateListener {

    /**
     * Dispatch an updated Location into the app.
     */
    void onLocationUpdate(Location location);
}
