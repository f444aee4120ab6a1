/*
 * Drives the telematics service through RunningApp: location permissions are granted, a user signs
 * in, and the tests feed activity-recognition results, GPS fixes, broadcasts, engine events and
 * network fixes, then read the recording level of the service thread. The first test covers GP
 * start and stop, standby blocking a start, and an FE start and stop from engine events, ending
 * with the pending drives. The second sets the network-location override delay through a real
 * config sync, then checks that two distant network fixes register the GPS listener. RunningApp
 * keeps its servers static, so each test is torn down after it.
 */
package com.talvario.drivewell.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.DetectedActivity;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.RecordingLevel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The GP detector starts and stops on activity recognition; the FE detector follows the engine; neither while detection is off. */
@RunWith(RobolectricTestRunner.class)
public class DriveDetectionTest {
    /**
     * Stops the service and closes the static servers, so the next test's start builds fresh ones.
     */
    @After
    public void tearDown() {
        RunningApp.stop();
    }

    @Test
    public void detectorsStartAndStopDrivesOnlyWhileDetectionIsActive() throws Exception {
        RunningApp app = RunningApp.start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .signIn("user-5");

        // An IN_VEHICLE result at confidence 100 must switch the level to HIGH straight away.
        app.activity(DetectedActivity.IN_VEHICLE, 100);
        assertEquals(RecordingLevel.HIGH, app.thread().getRecordingLevel());
        for (int i = 0; i < 3; i++) {
            // Three fixes 0.0005° of latitude apart, about 55 m each, at speed 12, so the drive
            // has some track before it ends.
            app.gpsFix(50.85 + i * 0.0005, 4.35, 12f);
        }
        // Sends at most 12 STILL results, each 10 s later than the last, and stops as soon as the
        // level leaves HIGH, so the test does not hang on an exact count.
        for (int i = 0; i < 12 && app.thread().getRecordingLevel() == RecordingLevel.HIGH; i++) {
            app.activity(DetectedActivity.STILL, 100);
        }
        assertEquals(RecordingLevel.LOW, app.thread().getRecordingLevel());

        // A 60-minute standby: the IN_VEHICLE result that follows must leave the level LOW.
        app.broadcast(new Intent(app.qualified("action.ACTION_STANDBY_MODE")).putExtra("extra.EXTRA_STANDBY_MODE_MINUTES", 60));
        app.activity(DetectedActivity.IN_VEHICLE, 100);
        assertEquals(RecordingLevel.LOW, app.thread().getRecordingLevel());
        // Zero minutes ends standby, so the FE part below is not blocked.
        app.broadcast(new Intent(app.qualified("action.ACTION_STANDBY_MODE")).putExtra("extra.EXTRA_STANDBY_MODE_MINUTES", 0));

        // Switches to the FE detector; the second of scheduled time lets the change take effect
        // before engine events arrive.
        app.activity.getServiceLifecycle().getAppSettings().setActiveDriveDetector(DriveDetectorType.FE);
        Screen.run(1000);
        EngineEventHandler engine = new EngineEventHandler(app.manager());
        for (int i = 0; i < 3; i++) {
            // Three events with second argument 1, each followed by 500 ms, must start a
            // recording.
            engine.onEngineEvent(5, 1);
            Screen.run(500);
        }
        assertEquals(RecordingLevel.HIGH, app.thread().getRecordingLevel());
        // after a start the detector counts from "no output yet", so the first 0 only begins the run
        for (int i = 0; i < 4; i++) {
            // Four events with second argument 0 are sent: one more than needed, because the first
            // only begins the run.
            engine.onEngineEvent(5, 0);
            Screen.run(500);
        }
        assertEquals(RecordingLevel.LOW, app.thread().getRecordingLevel());
        // Two pending drives are expected, one for each recording started above.
        assertEquals(2, ((ServiceBinder) app.manager().getBinder()).getPendingDrivesState().getPendingDriveCount());
    }

    @Test
    public void networkFixesFarApartAskForAGpsBurstWhenTheServerSetsTheOverrideDelay() throws Exception {
        RunningApp app = RunningApp.start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .signIn("user-6");
        // the server's configuration sets the override's delay; the next sync fetches it and the
        // detector re-reads its settings on CONFIGURATION_CHANGED
        app.servers().appServer().putConfig("netloc_override_delay_sec", "60");
        // The count is taken before the forced refresh, so exactly one new CONFIGURATION_CHANGED
        // is expected.
        int changes = app.sent("action.CONFIGURATION_CHANGED").size();
        assertTrue(app.manager().forceConfigRefresh());
        com.talvario.drivewell.ConfigFetchTest.syncNow(app.app);
        assertEquals(changes + 1, app.sent("action.CONFIGURATION_CHANGED").size());
        Screen.run(1000);

        // two network fixes about 1.1 km apart while not recording, given to the app's passive listener
        LocationManager lm = (LocationManager) app.app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS listener must be absent before the fixes, so the last assertion shows the fixes
        // added it.
        assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(app.thread().recordingManager.gpsListener));
        for (int i = 0; i < 2; i++) {
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            // Latitudes 50.85 and 50.86 differ by 0.01°, about 1.1 km.
            fix.setLatitude(50.85 + i * 0.01);
            fix.setLongitude(4.35);
            fix.setAccuracy(40);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
            Screen.run(1000);
        }
        // The level stays LOW: the burst asks for GPS updates without starting a recording.
        assertEquals(RecordingLevel.LOW, app.thread().getRecordingLevel());
        assertTrue("a GPS burst asked for GPS updates",
                shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(app.thread().recordingManager.gpsListener));
    }
}
