/*
 * Runs once the burst's on window has passed. With no fix and no likely estimate it ends the burst
 * at once. Otherwise it schedules step two after burstRemainderMs, so the whole burst lasts about
 * gpsCheckDurationMs.
 */
package com.talvario.drivewell.service;

final class GpsBurstStepOne implements Runnable {
    final GpsLocationController controller;
    GpsBurstStepOne(GpsLocationController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.lastEstimate = controller.gpsEstimator.getGpsEstimate();

        boolean hasFix = controller.gpsSampleCount > 0;

        if (!hasFix && !controller.isEstimateLikely(controller.lastEstimate)) {
            CLog.i("GpsLocationController", "finished GPS Burst request: step one");
            controller.finishGpsBurst();
        } else {
             // remove just in case step 2 is still pending
            controller.handler.removeCallbacks(controller.burstStepTwoTask);
            // With the defaults, 30000 minus 10000 gives a 20000 ms wait here.
            controller.handler.postDelayed(controller.burstStepTwoTask, controller.burstRemainderMs);
        }
    }
}
