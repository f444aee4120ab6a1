/*
 * Decides whether the device counts as still from activity-recognition confidences and battery
 * events, and pushes changes into the owning UserActivityController. onUserActivity needs
 * requestFactor consecutive still readings before reporting still. onBatteryChanged ends the
 * streak and reports not-still when the plug state flips. updateStill forces false during high
 * recording and calls updateRecognitionRate only when the shared still flag actually changes.
 */
package com.talvario.drivewell.service;

final class StillnessDetector {
    final UserActivityController controller;

    StillnessDetector(UserActivityController userActivityController) {
        this.controller = userActivityController;
    }

    /**
     * Consecutive still readings so far; reset by a non-still reading or a plug-state change.
     */
    int stillCount;
    int batteryLevel;
    int plugged;

    {
        stillCount = 0;
        batteryLevel = 100;
        // -1 marks that no battery event has arrived yet, so the first one only records the plug
        // state.
        plugged = -1;
    }

    final void onUserActivity(UserActivityTuple tuple) {
        final boolean stableMode;
        if (this.controller.stillOnly) {
            // With stillOnly, only the still confidence counts; otherwise the broader not-moving
            // confidence is compared with the same minimum.
            stableMode = tuple.isStillConfidence >= this.controller.minStillConfidence;
        } else {
            stableMode = tuple.isNotMovingConfidence >= this.controller.minStillConfidence;
        }
        // A reading is rejected as still when in-vehicle confidence is above the maximum, even if
        // the still confidence is high.
        final boolean stableInVehicle = tuple.inVehicleConfidence > this.controller.maxInVehicleConfidenceForStill;
        boolean stableResult = stableMode && !stableInVehicle;
        if (stableResult) {
            this.stillCount += 1;
            // Example: with requestFactor 3, the first and second still readings still report
            // false and the third reports true.
            if (this.stillCount < this.controller.requestFactor) {
                stableResult = false;
            }
        } else {
            this.stillCount = 0;
        }
        // below the battery threshold the device is reported as still
        updateStill(stableResult || this.batteryLevel >= this.controller.minBatteryLevel ? stableResult : true);
    }

    /**
     * The battery level is recorded on every event; only a change in plug state resets the streak.
     */
    public final void onBatteryChanged(BatteryTuple tuple) {
        this.batteryLevel = tuple.level;
        if (this.plugged < 0) {
            this.plugged = tuple.plugged;
        } else if (tuple.plugged != this.plugged) {
            this.plugged = tuple.plugged;
            this.stillCount = 0;
            updateStill(false);
        }
    }

    final void onScreenStateChanged(ServiceConstants.ScreenState state) {
        if (state == ServiceConstants.ScreenState.ON) {
        }
    }

    private void updateStill(boolean isDeviceStill) {
        // During high recording the device is reported not still, whatever the input.
        if (this.controller.isHighRecording()) {
            isDeviceStill = false;
        }
        // Comparing with the controller's flag keeps repeated equal results from triggering a rate
        // update.
        if (isDeviceStill != this.controller.still) {
            this.controller.still = isDeviceStill;
            CLog.i("UserActivityController", "Changed to isDeviceStill=" + this.controller.still);
            this.controller.updateRecognitionRate();
        }
    }
}
