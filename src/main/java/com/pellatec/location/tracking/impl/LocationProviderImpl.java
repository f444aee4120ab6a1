/*
 * Adapts one SystemLocationProvider engine to the public LocationProvider interface. It registers
 * itself as the engine's update listener, forwards requests and removals to the engine's
 * setRequest, and passes each reported update to the client listener last given to requestUpdates.
 */
package com.pellatec.location.tracking.impl;

import android.content.Context;
import android.location.Location;

import com.pellatec.location.tracking.api.LocationListener2;
import com.pellatec.location.tracking.api.LocationProvider;
import com.pellatec.location.tracking.api.LocationRequest;

/**
 * Location provider that wraps over the system location provider engine.
 */
public final class LocationProviderImpl implements LocationProvider, LocationUpdateListener {

    private final Context context;

    private BaseLocationProvider engine;

    private LocationListener2 listener;

    public LocationProviderImpl(Context context) {
        this.context = context;
        // Always create the system-provided location provider engine.
        engine = new SystemLocationProvider(context, this);
    }

    @Override
    public final Location getLastLocation() {
        return engine.getLastLocation();
    }

    @Override
    public final void requestUpdates(LocationRequest request, LocationListener2 listener) {
        // Stored before setRequest, so an update the engine reports while starting already reaches
        // this listener.
        this.listener = listener;
        engine.setRequest(request);
    }

    @Override
    public final void removeUpdates(LocationListener2 listener) {
        // The argument is ignored; a null request makes the engine stop updates, while the stored
        // listener stays set.
        engine.setRequest(null);
    }

    @Override
    public final void onLocationUpdate(Location location) {
        // Updates that arrive before any requestUpdates call are dropped.
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
