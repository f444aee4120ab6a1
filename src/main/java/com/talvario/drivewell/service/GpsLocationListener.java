/*
 * Receives GPS updates for the controller. It counts and timestamps each accepted sample and
 * passes GPS-provider fixes to handleLocation for de-duplication and broadcast. The provider
 * callbacks set the controller's gpsProviderEnabled flag.
 */
package com.talvario.drivewell.service;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

final class GpsLocationListener implements LocationListener {
    final GpsLocationController controller;

    public GpsLocationListener(GpsLocationController controller) {
        this.controller = controller;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A latitude or longitude of exactly 0.0 is rejected. Such samples are not counted, so
        // they cannot make the duty cycle or a burst think it has a fix.
        final boolean isQuestionableLocation = (location.getLatitude() == 0.0 || location.getLongitude() == 0.0);

        if (isQuestionableLocation) {
            CLog.i("GpsLocationController", "Dropping questionable location sample " + location);
            return;
        }

        // The duty-cycle and burst tasks test this count for a fix.
        controller.gpsSampleCount++;

        // store the time at which the location update started.
        controller.lastSampleTime = controller.clock.now();

        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            controller.handleLocation(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        controller.gpsProviderEnabled = false;
    }

    @Override
    public void onProviderEnabled(String provider) {
        controller.gpsProviderEnabled = true;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
