/*
 * Posted by stopPassiveListener to unregister the listener from the location manager and clear
 * passiveListening. Without fine-location permission it does nothing and leaves passiveListening
 * unchanged.
 */
package com.talvario.drivewell.service;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.support.v4.app.ActivityCompat;

final class PassiveListenerStopper implements Runnable {
    final GpsLocationController controller;
    final LocationListener listener;
    PassiveListenerStopper(GpsLocationController controller, LocationListener listener) {
        this.controller = controller;
        this.listener = listener;

    }

    @Override
    public void run() {
        if (ActivityCompat.checkSelfPermission(controller.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            controller.locationManager.removeUpdates(listener);
            controller.passiveListening = false;
            CLog.i("GpsLocationController", "stopped passive listener");
        }
    }
}
