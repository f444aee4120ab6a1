/*
 * Runnable posted to fire when the wait for a location runs too long; it logs and hands off to the
 * tracker's onTimeout.
 */
package com.talvario.drivewell.service;

final class LocationTimeoutTask implements Runnable {

    final LocationTracker service;

    LocationTimeoutTask(LocationTracker svc) {
        this.service = svc;
    }

    @Override
    public final void run() {
        CLog.i("SVRManager", "Timed out waiting for location");
        service.onTimeout();
    }

}
