package com.pellatec.location.tracking.api;

/**
 * A data object that contains quality of service parameters for location update requests.
 */
public final class LocationRequest {

    // Default values
    private long maxAgeMillis = 60 * 60 * 1000;
    /**
     * Default interval is 10 minutes (600000 ms); the default max age of one hour (3600000 ms) has
     * no getter or setter, so callers cannot read or change it.
     */
    private long intervalMillis = 10 * 60 * 1000;
    private float displacement = 0.0f;
    /**
     * Default priority 102 is one of the four values setPriority accepts, so a fresh request
     * always passes that check.
     */
    private int priority = 102;

    // Do not allow creation of this object directly
    private LocationRequest() {
        // Nothing
    }

    /**
     * Creates a new location request with default values.
     *
     * @return New location request
     */
    public static LocationRequest create() {
        // Each call returns a separate instance with the defaults, so chained setters on one
        // request never affect another.
        return new LocationRequest();
    }

    /**
     * Gets the request's desired interval between location updates.
     *
     * @return interval in milliseconds
     * @see #setIntervalMillis(long)
     */
    public final long getIntervalMillis() {
        return intervalMillis;
    }

    /**
     * Sets the desired interval for location updates, in milliseconds.
     *
     * <p>The default value is 10 minutes.
     *
     * @param millis interval to set in milliseconds
     * @return same LocationRequest object to allow chaining
     */
    public final LocationRequest setIntervalMillis(long millis) {
        // No range check is made here: zero or negative intervals are stored as given, and so are
        // negative displacements in setDisplacement.
        intervalMillis = millis;
        return this;
    }

    /**
     * Returns the minimum distance between location updates in meters
     *
     * @return Distance in meters
     * @see #setDisplacement(float)
     */
    public final float getDisplacement() {
        return displacement;
    }

    /**
     * Set the minimum displacement between location updates in meters.
     *
     * <p>By default this is 0.
     *
     * @param meters The displacement between location updates in meters
     * @return same LocationRequest object to allow chaining
     */
    public final LocationRequest setDisplacement(float meters) {
        displacement = meters;
        return this;
    }

    /**
     * Returns the desired priority of location updates.
     *
     * @return one of 100, 102, 104 or 105
     * @see #setPriority
     */
    public final int getPriority() {
        return priority;
    }

    /**
     * Set the priority of the request.
     *
     * @param priority one of 100, 102, 104 or 105
     * @return the same object, so you can chain calls
     * @throws IllegalArgumentException if the priority is not one of the accepted values
     */
    public final LocationRequest setPriority(int priority) {
        // Only these four codes are accepted; any other value throws before the field is touched,
        // so a failed call leaves the previous priority in place.
        if (priority != 100 &&
            priority != 102 &&
            priority != 104 &&
            priority != 105) {
            throw new IllegalArgumentException("Invalid priority: " + priority);
        }
        this.priority = priority;
        return this;
    }
}
