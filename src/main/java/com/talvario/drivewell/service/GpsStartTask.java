/*
 * Runnable that registers the tracker as a listener on the GPS provider with zero minimum time and
 * distance, so every fix is delivered. GpsStopTask undoes this registration.
 */
package com.talvario.drivewell.service;

import android.location.LocationManager;

final class GpsStartTask implements Runnable {

    final LocationTracker service;
    final LocationManager locationManager;
    final LocationTracker listener;

    GpsStartTask(LocationTracker service, LocationManager locationManager, LocationTracker listener) {
        this.service = service;
        this.locationManager = locationManager;
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {
            // A SecurityException, thrown when location permission is missing, is logged apart
            // from other failures. Neither kind is rethrown, so the task just ends without
            // updates.
            this.locationManager.requestLocationUpdates("gps", 0L, 0.0F, listener);
        } catch (SecurityException e) {
            CLog.e("SVRManager", "changeGpsState start: security ", e);
        } catch (Exception e) {
            CLog.e("SVRManager", "changeGpsState start", e);
        }
    }

}
