/*
 * The last burst step refreshes the controller's estimate, so finishGpsBurst publishes the newest
 * one, and then ends the burst.
 */
package com.talvario.drivewell.service;

final class GpsBurstStepTwo implements Runnable {
    final GpsLocationController controller;
    GpsBurstStepTwo(GpsLocationController controller) {
        this.controller = controller;
    }
    @Override
    public void run() {
        controller.lastEstimate = controller.gpsEstimator.getGpsEstimate();
        CLog.i("GpsLocationController", "finished GPS Burst request: step two");
        controller.finishGpsBurst();
    }
}
