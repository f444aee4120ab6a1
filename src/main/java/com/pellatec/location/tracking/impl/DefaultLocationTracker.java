/*
 * Starts and stops tracking by putting new provider instances into the static fields of
 * LocationProviders, which all callers share. Stop asks the location provider to drop its request
 * before clearing both fields, and isRunning is true only while both are set.
 */
package com.pellatec.location.tracking.impl;

import android.content.Context;

import com.pellatec.location.tracking.api.LocationProviders;
import com.pellatec.location.tracking.api.LocationTracker;

/**
 * The default engine that provides the location tracker feature.
 */
public final class DefaultLocationTracker implements LocationTracker {

    private final Context context;

    public DefaultLocationTracker(Context context) {
        this.context = context;
    }

    @Override
    public final void start() {
        LocationProviders.locationProvider = new LocationProviderImpl(context);
        LocationProviders.passiveProvider = new PassiveProviderImpl();
    }

    @Override
    public final void stop() {
        if (LocationProviders.locationProvider != null) {
            // LocationProviderImpl ignores this listener argument, so null is enough; the call
            // clears the engine's request, which stops its updates.
            LocationProviders.locationProvider.removeUpdates(null);
        }

        LocationProviders.locationProvider = null;
        LocationProviders.passiveProvider = null;
    }

    @Override
    public final boolean isRunning() {
        return LocationProviders.locationProvider != null
            && LocationProviders.passiveProvider != null;
    }
}
