package com.pellatec.location.tracking.impl;

import android.location.Location;
import android.os.Build;

/**
 * A {@link TimeSource} that is a thin wrapper over {@link System#currentTimeMillis()}.
 */
public final class SystemTimeSource implements TimeSource {

    @Override
    public final long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns a time value in nanoseconds for the given location.
     * <p>
     * From API 17 this is the location's elapsedRealtimeNanos; before that it is
     * {@link Location#getTime()} converted to nanoseconds.
     */
    public static long getLocationTimeNanos(Location location) {
        long locationTimeNanos;
        // elapsedRealtimeNanos counts from boot, while getTime is wall-clock time, so values from
        // the two branches cannot be compared with each other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            locationTimeNanos = location.getElapsedRealtimeNanos();
        } else {
            // Converts milliseconds to nanoseconds, e.g. 1500 ms becomes 1500000000 ns; the result
            // overflows a long only for times far beyond any real date.
            locationTimeNanos = location.getTime() * 1000000L;
        }
        return locationTimeNanos;
    }
}
