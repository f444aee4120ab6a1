/*
 * Drives the service's battery handling through one signed-in RunningApp. An in-vehicle activity
 * at confidence 100 starts a HIGH-level recording. A 5% unplugged battery then drops it to LOW and
 * broadcasts a status with recording inactive. Once AC power is connected, the same activity
 * starts recording again. Each step depends on the state the previous one left.
 */
package com.talvario.drivewell.service;

import android.Manifest;
import android.content.Intent;
import android.os.BatteryManager;

import com.google.android.gms.location.DetectedActivity;
import com.talvario.drivewell.api.RecordingLevel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A low, unplugged battery ends the drive, refuses automatic starts and is reported to the app; charging lifts it. */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
    @After
    public void tearDown() {
        RunningApp.stop();
    }

    @Test
    public void lowUnpluggedBatteryStopsTheDriveAndRefusesAutomaticStartsUntilCharging() throws Exception {
        RunningApp app = RunningApp.start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .signIn("user-9");
        app.activity(DetectedActivity.IN_VEHICLE, 100);
        assertEquals(RecordingLevel.HIGH, app.thread().getRecordingLevel());

        battery(app, 5, 0, Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(RecordingLevel.LOW, app.thread().getRecordingLevel());
        List<Intent> status = app.sent("action.ACTION_BATTERY_STATUS");
        // The flag defaults to true when read, so only an explicit false in the last battery
        // status broadcast passes.
        assertFalse(status.get(status.size() - 1).getBooleanExtra("extra.EXTRA_IS_RECORDING_ACTIVE", true));
        // A fresh in-vehicle activity while the battery is low and unplugged must not restart
        // recording.
        app.activity(DetectedActivity.IN_VEHICLE, 100);
        assertEquals(RecordingLevel.LOW, app.thread().getRecordingLevel());

        battery(app, 5, BatteryManager.BATTERY_PLUGGED_AC, Intent.ACTION_POWER_CONNECTED);
        app.activity(DetectedActivity.IN_VEHICLE, 100);
        assertEquals(RecordingLevel.HIGH, app.thread().getRecordingLevel());
    }

    /** The system's sticky battery state, then the power broadcast that goes with it. */
    private static void battery(RunningApp app, int level, int plugged, String powerAction) {
        // Sets the sticky ACTION_BATTERY_CHANGED first, with the level out of a scale of 100. The
        // service can then read the new level and plug state when the power broadcast that follows
        // arrives.
        app.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        app.broadcast(new Intent(powerAction));
    }
}
