/*
 * Runs one step of the GPS duty cycle and re-posts itself on the controller's handler, as long as
 * the recording level is not LOW. If the GPS is off, startGps is called and the next step follows
 * after gpsOnDurationMs. If the GPS is on, the next step follows after gpsOffDurationMs and the
 * GPS is stopped. The exception is when a fix or likely estimate exists and duty cycling while
 * driving is off: then the GPS stays on and only its satellites are reset.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.api.RecordingLevel;

final class DutyCycleTask implements Runnable {
    final GpsLocationController controller;
    DutyCycleTask(GpsLocationController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.lastEstimate = controller.gpsEstimator.getGpsEstimate();

        // startGps zeroes the sample count, so a positive value means fixes arrived during this
        // window.
        final boolean hasFix = (controller.gpsSampleCount > 0);

        // At LOW nothing is re-posted, so the cycle ends until setRecordingLevel schedules the
        // task again.
        if (controller.recordingLevel != RecordingLevel.LOW) {
            long delay;
            if (controller.active) {
                delay = controller.gpsOffDurationMs;
                if (hasFix || controller.isEstimateLikely(controller.lastEstimate)) {
                    if (controller.dutyCycleWhileDriving) {
                        CLog.i("GpsLocationController", "Duty cycler: stopping GPS and waiting estimate=" + controller.lastEstimate + " dutyCycleWhileDriving=" + controller.dutyCycleWhileDriving);
                        controller.stopGps();
                    } else {
                        // if gps was already active, then clear sats so we can get more
                        controller.gpsEstimator.clearSatellites();
                        controller.gpsSampleCount = 0;
                    }
                } else {
                    CLog.i("GpsLocationController", "Duty cycler: stopping GPS and waiting estimate=" + controller.lastEstimate + " dutyCycleWhileDriving=" + controller.dutyCycleWhileDriving);
                    controller.stopGps();
                }
            } else {
                controller.startGps();
                delay = controller.gpsOnDurationMs;
            }

            controller.handler.removeCallbacks(controller.dutyCycleTask);
            controller.handler.postDelayed(controller.dutyCycleTask, delay);
        }
    }
}
