/*
 * The controller registers this listener on the passive provider. Samples at latitude or longitude
 * 0.0 are dropped first. Network-provider fixes are broadcast directly, and GPS-provider fixes go
 * through handleLocation, so a fix the GPS listener already broadcast is not repeated. Fixes from
 * other providers are ignored, and no samples are counted here.
 */
package com.talvario.drivewell.service;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

final class NetworkLocationListener implements LocationListener {
    final GpsLocationController controller;

    NetworkLocationListener(GpsLocationController controller) {
        this.controller = controller;
    }

    @Override
    public void onLocationChanged(Location location) {
        final boolean isQuestionableLocation = (location.getLatitude() == 0.0 || location.getLongitude() == 0.0);

        if (isQuestionableLocation) {
            CLog.i("GpsLocationController", "Dropping questionable location sample " + location);
            return;
        }

        controller.clock.now();

        if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
            controller.broadcastLocation(location);
        } else if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            controller.handleLocation(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
