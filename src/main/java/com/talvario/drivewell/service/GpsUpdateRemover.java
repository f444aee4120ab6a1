/*
 * Posted by stopGps to unregister the given listener from the location manager on the handler's
 * thread. A SecurityException from the call is logged and not rethrown.
 */
package com.talvario.drivewell.service;

import android.location.LocationListener;

final class GpsUpdateRemover implements Runnable {
    final GpsLocationController controller;
    final LocationListener listener;
    GpsUpdateRemover(GpsLocationController controller, LocationListener listener) {
        this.controller = controller;
        this.listener = listener;
    }
    @Override
    public void run() {
        try {
            controller.locationManager.removeUpdates(listener);
        } catch (SecurityException e) {
            CLog.e("GpsLocationController", "Security exception", e);
        }
    }
}
