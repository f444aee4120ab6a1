package com.pellatec.location.tracking.api;

import android.content.Context;

import com.pellatec.location.tracking.impl.DefaultLocationTracker;

/**
 * A factory for creation the {@link LocationTracker}.
 */
public final class TrackerFactory {

    private final Context context;

    /**
     * Constructor of the {@link TrackerFactory} object.
     *
     * @param context Sets the Context the {@link LocationTracker} will be started with
     */
    public TrackerFactory(Context context) {
        // The context is only handed on to each tracker; it is not copied or checked for null
        // here.
        this.context = context;
    }

    /**
     * Returns an instance of the {@link LocationTracker}
     * @return New instance of the {@link LocationTracker}
     */
    public final LocationTracker createTracker() {
        // Every call builds a new tracker, but all trackers share the static fields in
        // LocationProviders, so starting or stopping one affects the others.
        return new DefaultLocationTracker(context);
    }
}
