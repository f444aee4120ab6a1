package com.pellatec.location.tracking.impl;

/**
 * Source of the current time, so it can be replaced where needed.
 */
interface TimeSource {

    /**
     * Returns the current time in milliseconds since the epoch.
     */
    long currentTimeMillis();
}
