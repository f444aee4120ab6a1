package com.talvario.drivewell.service;

import android.annotation.TargetApi;
import android.location.GnssStatus;
import android.os.Build;

/**
 * Keeps the latest satellite snapshot for the GPS monitor as its GpsStatus listener does: started
 * clears it, a satellite status replaces it, stopped keeps the last one.
 */
@TargetApi(Build.VERSION_CODES.N)
final class GnssStatusRecorder extends GnssStatus.Callback {
    final GpsEnabledMonitor monitor;

    GnssStatusRecorder(GpsEnabledMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onStarted() {
        monitor.gnssStatus = null;
    }

    @Override
    public final void onSatelliteStatusChanged(GnssStatus status) {
        monitor.gnssStatus = status;
    }
}
