/*
 * Runnable that unregisters the tracker's location listener, reversing GpsStartTask. Any failure,
 * including a SecurityException from missing permission, is only logged.
 */
package com.talvario.drivewell.service;

import android.location.LocationManager;

final class GpsStopTask implements Runnable {

    final LocationTracker service;
    final LocationManager locationManager;
    final LocationTracker listener;

    GpsStopTask(LocationTracker service, LocationManager locationManager, LocationTracker listener) {
        this.service = service;
        this.locationManager = locationManager;
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {
            // removeUpdates takes only the listener, so it drops every provider registration of
            // this listener, not just the GPS one.
            this.locationManager.removeUpdates(listener);
        } catch (SecurityException e) {
            CLog.e("SVRManager", "changeGpsState stop: security ", e);
        } catch (Exception e) {
            CLog.e("SVRManager", "changeGpsState stop", e);
        }
    }

}
