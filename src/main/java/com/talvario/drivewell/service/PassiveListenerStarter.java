/*
 * Posted by startPassiveListener to register the controller's listener on the passive provider,
 * using the controller's minimum time and distance and the running thread's looper. Without
 * fine-location permission it does nothing and passiveListening stays false, so a later refresh
 * call tries the start again.
 */
package com.talvario.drivewell.service;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

final class PassiveListenerStarter implements Runnable {
    final GpsLocationController controller;
    final LocationListener listener;
    PassiveListenerStarter(GpsLocationController controller, LocationListener listener) {
        this.controller = controller;
        this.listener = listener;
    }
    @Override
    public void run() {
        if (ActivityCompat.checkSelfPermission(controller.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            controller.locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, controller.minTimeMs, controller.minDistanceMeters, listener, Looper.myLooper());
            controller.passiveListening = true;
            CLog.i("GpsLocationController", "started passive listener");
        }
    }
}
