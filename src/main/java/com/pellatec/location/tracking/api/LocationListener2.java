package com.pellatec.location.tracking.api;

import android.location.Location;

/**
 * Receives the location updates requested through {@link LocationProvider#requestUpdates}.
 */
public interface LocationListener2 {

    /**
     * Called with each new location.
     */
    void onLocationChanged(Location location);
}
