package com.pellatec.location.tracking.api;

import android.location.Location;

/**
 * Gives access to location fixes: the last known one and a stream of updates.
 */
public interface LocationProvider {

    /**
     * Returns the best most recent location known, or null if none is known.
     */
    Location getLastLocation();

    /**
     * Requests location updates with the given request; they are delivered to the listener.
     */
    void requestUpdates(LocationRequest request, LocationListener2 listener);

    /**
     * Stops the updates requested with {@link #requestUpdates}.
     */
    void removeUpdates(LocationListener2 listener);
}
