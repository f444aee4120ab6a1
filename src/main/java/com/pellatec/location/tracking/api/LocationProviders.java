package com.pellatec.location.tracking.api;

/**
 * Holds the currently active providers.
 */
public final class LocationProviders {

    /**
     * Active location provider, or null when the tracker is stopped.
     */
    public static LocationProvider locationProvider;

    /**
     * Passive provider, or null when the tracker is stopped.
     */
    public static PassiveProvider passiveProvider;
}
