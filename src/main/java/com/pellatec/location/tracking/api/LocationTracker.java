package com.pellatec.location.tracking.api;

/**
 * The main entry point for interacting with the Tracker.
 * <p/>
 * <p>To get the instance of the Location Tracker, use the {@link TrackerFactory}
 * and {@link LocationTracker#start()} method.
 * When finished, call {@link LocationTracker#stop()} to dismiss
 * the tracker.
 */
public interface LocationTracker {

    /**
     * Starts the tracker and creates its providers.
     *
     * @see #stop Stops the tracker.
     */
    void start();

    /**
     * Stops the tracker and releases its providers.
     *
     * @see #start Starts the tracker.
     */
    void stop();

    /**
     * Return whether the tracker is running.
     *
     * @return Tracker status
     */
    boolean isRunning();

}
