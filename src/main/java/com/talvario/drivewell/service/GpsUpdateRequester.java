/*
 * Posted by startGps to register the listener for GPS updates, using the controller's minimum time
 * and distance as they stand when the task runs. Looper.myLooper() is the looper of the thread
 * running the task, so callbacks arrive there. A SecurityException is logged and not rethrown.
 */
package com.talvario.drivewell.service;

import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

final class GpsUpdateRequester implements Runnable {
    final GpsLocationController controller;
    final LocationListener listener;
    GpsUpdateRequester(GpsLocationController controller, LocationListener listener) {
        this.controller = controller;
        this.listener = listener;
    }
    @Override
    public void run() {
        try {
            controller.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, controller.minTimeMs, controller.minDistanceMeters, listener, Looper.myLooper());
        } catch (SecurityException e) {
            CLog.e("GpsLocationController", "Security exception", e);
        }
    }
}
