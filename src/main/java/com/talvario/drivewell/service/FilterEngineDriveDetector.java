/*
 * Starts and stops drives from the filter engine's 0/1 output once three matching outputs arrive
 * in a row. DriveDetectorPeriodicCheck stops a high-recording drive that receives no locations.
 * Both timing limits come from preferences and default to 300000 ms. The constructor loads them,
 * clears the counters and schedules the first periodic check. Each state change clears the
 * counters again before broadcasting.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.os.Handler;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.api.DriveStartStopMethod;

final class FilterEngineDriveDetector extends AbstractDriveDetector {
    /**
     * -1 after reset, so the first output matching the stored 0 only brings the count to 0.
     */
    private int consecutiveCount = -1;
    private int lastFilterOutput = 0;
    long stopIfNoLocationMs;
    long periodicCheckMs;
    Runnable periodicCheck = new DriveDetectorPeriodicCheck(this);

    public FilterEngineDriveDetector(Context context, Handler handler, SyncedClock clock, FilterEngineIF filterEngine, com.google.gson.Gson gson, DriveWellNotificationManager tupleStore, GpsLocationController locationManager) {
        super(context, handler, clock, filterEngine, gson, tupleStore, locationManager);
        CLog.i("DriveDetectorFilterEngine", "initialized");
        initialize();
        reset();
        handler.postDelayed(periodicCheck, periodicCheckMs);
    }

    // after a filter output event, do the following:
    // if we're not high recording, start after three consecutive outputs of 1
    // if we are high recording, stop after three consecutive outputs of 0
    // if the output changes, restart counts

    @Override
    public final void onFilterOutput(int val) {
        // After reset, a 1 differs from the stored 0 and sets the count to 1, so three 1s reach 3
        // and start. Zeros count -1 to 0, 1, 2, 3, so four are needed to stop.
        if (lastFilterOutput == val) {
            consecutiveCount++;
        } else {
            lastFilterOutput = val;
            consecutiveCount = 1;
        }

        // Which rule applies depends on the recording level set through setRecordingLevel, not on
        // the counters.
        if (!isHighRecording()) {
            if (lastFilterOutput == 1 && consecutiveCount >= 3) {
                CLog.i("DriveDetectorFilterEngine", "receiveFilterEngineOutput: starting");
                startDrive();
            }
        } else {
            if (lastFilterOutput == 0 && consecutiveCount >= 3) {
                CLog.i("DriveDetectorFilterEngine", "receiveFilterEngineOutput: stopping");
                stopDrive();
            }
        }
    }

    @Override
    final void reset() {
        consecutiveCount = -1;
        lastFilterOutput = 0;
    }

    @Override
    public final void initialize() {
        stopIfNoLocationMs = DriveWellConfiguration.getLongPref(preferences, 300000, "drive_detector_stop_if_no_location_ms_key", "300000");
        periodicCheckMs = DriveWellConfiguration.getLongPref(preferences, 300000, "drive_detector_periodic_check_ms", "" + 300000);
    }

    @Override
    public final void onLocation(LocationTuple tuple) {
        synchronized (this) {
            // Records the arrival time by the detector's clock; the tuple's contents are not used.
            lastLocationTime = clock.now();
        }
    }

    @Override
    public final void onTick() {
        // nothing to do
    }

    @Override
    final void setDriveState(int val) {
        // get ready for some fresh data
        reset();
        // The counters are cleared before broadcasting, so outputs from before the change don't
        // count toward the next decision.
        broadcastStartStop("DriveDetectorFilterEngine", val, DriveStartStopMethod.AUTOMATIC);
    }
}
