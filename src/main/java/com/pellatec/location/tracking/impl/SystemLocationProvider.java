package com.pellatec.location.tracking.impl;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pellatec.location.tracking.api.LocationRequest;

import java.util.List;

/**
 * Location provider engine over the system's {@link LocationManager}: GPS and network fixes, or
 * the passive provider, as the request's priority asks.
 */
final class SystemLocationProvider extends BaseLocationProvider implements LocationListener {

    /** A last-known fix newer than this counts as recent. */
    static final long RECENT_UPDATE_THRESHOLD_MILLIS = 60 * 1000;

    /**
     * getPriority() is compared against these values. A priority not listed starts no updates,
     * because the default branch registers nothing after the earlier registration was removed.
     */
    private static final int PRIORITY_HIGH_ACCURACY = 100;
    private static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    private static final int PRIORITY_LOW_POWER = 104;
    private static final int PRIORITY_NO_POWER = 105;

    private final LocationManager locationManager;

    private final TimeSource timeSource = new SystemTimeSource();

    /**
     * The last fix forwarded to the listener. It is null until the first update, so the first fix
     * is always forwarded.
     */
    private Location lastLocation;

    SystemLocationProvider(Context context, LocationUpdateListener listener) {
        super(context, listener);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected final void startUpdates() {
        LocationRequest request = getRequest();
        if (request == null) {
            return;
        }
        // A repeated start replaces the earlier registration.
        locationManager.removeUpdates(this);
        long interval = request.getIntervalMillis();
        float displacement = request.getDisplacement();
        switch (request.getPriority()) {
            case PRIORITY_HIGH_ACCURACY:
                requestProviderUpdates(LocationManager.GPS_PROVIDER, interval, displacement);
                requestProviderUpdates(LocationManager.NETWORK_PROVIDER, interval, displacement);
                break;
            case PRIORITY_BALANCED_POWER_ACCURACY:
            case PRIORITY_LOW_POWER:
                requestProviderUpdates(LocationManager.NETWORK_PROVIDER, interval, displacement);
                break;
            case PRIORITY_NO_POWER:
                requestProviderUpdates(LocationManager.PASSIVE_PROVIDER, interval, displacement);
                break;
            default:
                break;
        }
    }

    private void requestProviderUpdates(String provider, long interval, float displacement) {
        try {
            // A provider the device does not have is skipped rather than registered.
            if (locationManager.getProvider(provider) != null) {
                // Callbacks come on the main looper, so onLocationChanged and lastLocation are
                // only touched on the main thread.
                locationManager.requestLocationUpdates(provider, interval, displacement, this, Looper.getMainLooper());
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // No permission for, or no such, provider: it gives no updates.
        }
    }

    @Override
    protected final void stopUpdates() {
        locationManager.removeUpdates(this);
    }

    /**
     * Of the providers' last known fixes, returns the most accurate one newer than
     * {@link #RECENT_UPDATE_THRESHOLD_MILLIS}; if none is that recent, the newest one.
     */
    @Override
    public final Location getLastLocation() {
        Location bestRecent = null;
        Location newest = null;
        long now = timeSource.currentTimeMillis();
        List<String> providers = locationManager.getAllProviders();
        // With no provider list there is no fix to return, so this returns null.
        if (providers == null) {
            return null;
        }
        for (String provider : providers) {
            Location location;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                location = null;
            }
            if (location == null) {
                continue;
            }
            // The threshold is 60,000 ms: a fix 45 s old competes on accuracy, while one 90 s old
            // can only win as the newest fallback.
            if (now - location.getTime() <= RECENT_UPDATE_THRESHOLD_MILLIS) {
                // A lower getAccuracy() is more accurate. On equal accuracy the fix from the
                // earlier provider in the list is kept.
                if (bestRecent == null || location.getAccuracy() < bestRecent.getAccuracy()) {
                    bestRecent = location;
                }
            }
            if (newest == null || location.getTime() > newest.getTime()) {
                newest = location;
            }
        }
        return bestRecent != null ? bestRecent : newest;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // GPS and network fixes both arrive here, and a fix that is not better than the last one
        // is dropped without reaching the listener.
        if (isBetterLocation(location, lastLocation)) {
            lastLocation = location;
            getListener().onLocationUpdate(location);
        }
    }

    /**
     * A fix is better than the previous one when it is newer by more than the recency threshold,
     * or when it is newer and not less accurate, or when it is more accurate.
     */
    private static boolean isBetterLocation(Location location, Location previous) {
        if (previous == null) {
            return true;
        }
        // The 60 s threshold is 60,000,000,000 ns, which fits in a long.
        long deltaNanos = SystemTimeSource.getLocationTimeNanos(location)
                - SystemTimeSource.getLocationTimeNanos(previous);
        if (deltaNanos > RECENT_UPDATE_THRESHOLD_MILLIS * 1000000L) {
            return true;
        }
        // A fix older by more than the threshold is never taken, however accurate it is.
        if (deltaNanos < -RECENT_UPDATE_THRESHOLD_MILLIS * 1000000L) {
            return false;
        }
        if (location.getAccuracy() < previous.getAccuracy()) {
            return true;
        }
        // A fix with the same time and the same accuracy is not forwarded again.
        return deltaNanos > 0 && location.getAccuracy() <= previous.getAccuracy();
    }

    /**
     * LocationListener requires these callbacks, and this provider has no use for them.
     */
    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }
}
