package com.pellatec.location.tracking.impl;

import android.content.Context;
import android.location.Location;

import com.pellatec.location.tracking.api.LocationRequest;

/**
 * Base class for location provider engines.
 */
public abstract class BaseLocationProvider {

    private final Context context;

    private final LocationUpdateListener listener;

    private LocationRequest request;

    public BaseLocationProvider(Context context, LocationUpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Begin the location update stream.
     */
    protected abstract void startUpdates();

    /**
     * Stop receiving location updates.
     */
    protected abstract void stopUpdates();

    /**
     * Return the most recent location known by this provider.
     */
    public abstract Location getLastLocation();

    /**
     * Stores the request; a non-null request starts updates, null stops them.
     */
    public final void setRequest(LocationRequest request) {
        // The request is stored before starting or stopping, so startUpdates and stopUpdates can
        // read it through getRequest.
        this.request = request;

        // A repeated non-null request calls startUpdates again without stopping first; subclasses
        // must tolerate being started twice.
        if (request != null) {
            startUpdates();
        } else {
            // A null request both stops updates and leaves getRequest returning null afterwards.
            stopUpdates();
        }
    }

    /**
     * Return the current listener for updated locations from this provider.
     */
    protected final LocationUpdateListener getListener() {
        return listener;
    }

    /**
     * Return the current request for locations from this provider.
     */
    protected final LocationRequest getRequest() {
        return request;
    }
}
