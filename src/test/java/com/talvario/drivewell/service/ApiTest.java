/*
 * Tests the service's public API, with the filter engine's input shadowed by EngineInput, which
 * records event names per list and is cleared before each test. RunningApp is stopped after each
 * test. The first test signs in, pushes a JSON entry, starts and stops a manual drive, and deletes
 * its pending summary through the binder. The second test drives the location tracker through its
 * factory, using only Robolectric's LocationManager shadow, and needs no running app.
 */
package com.talvario.drivewell.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pellatec.location.tracking.api.LocationListener2;
import com.pellatec.location.tracking.api.LocationProviders;
import com.pellatec.location.tracking.api.LocationRequest;
import com.pellatec.location.tracking.api.LocationTracker;
import com.pellatec.location.tracking.api.TrackerFactory;
import com.talvario.drivewell.api.CmtBoundServiceIF;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.ServiceConstants;
import com.talvario.drivewell.api.TelematicsManagerIF;
import com.talvario.drivewell.api.TripSummary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service's public API (TelematicsManagerIF, CmtBoundServiceIF, the api.ServiceConstants broadcasts,
 * FilterEngineIF through FilterEngineStub). The pellatec location tracker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineInput.class, instrumentedPackages = "com.talvario.FilterEngine")
public class ApiTest {
    @Before
    public void setUp() {
        EngineInput.clear();
    }

    @After
    public void tearDown() {
        RunningApp.stop();
    }

    @Test
    public void managerBinderAndBroadcastsAnswerAsTheirApiSays() {
        RunningApp app = RunningApp.start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .signIn("user-57");
        TelematicsManagerIF manager = app.service().getManager();
        CmtBoundServiceIF binder = (CmtBoundServiceIF) manager.getBinder();
        // pushJSONListEntry returns 0 here, and the entry's event name is recorded by EngineInput
        // under the list "integrator".
        assertEquals(0, manager.pushJSONListEntry("integrator", "{\"event\":\"PARTNER\"}"));
        assertEquals(Collections.singletonList("PARTNER"), EngineInput.events("integrator"));
        assertTrue(binder.isBatteryOkToRecordDrive());
        assertNull(binder.getConnectedTagMacAddress());

        // The level only reads HIGH after one second of scheduled time, so the start is awaited
        // before it is checked.
        assertTrue(binder.startDriveManually());
        Screen.run(1000);
        assertEquals(RecordingLevel.HIGH, manager.getRecordingLevel());
        assertTrue(manager.stopDriveManually());
        Screen.run(1000);
        // Only the last recording-state broadcast counts. Its parcelable extra must be LOW once
        // the manual stop has been handled.
        List<Intent> changes = app.sent(ServiceConstants.ACTION_RECORDING_STATE_CHANGE);
        assertEquals(RecordingLevel.LOW, changes.get(changes.size() - 1).getParcelableExtra(ServiceConstants.EXTRA_RECORDING_STATE_CHANGE_DATA));
        List<String> drives = new ArrayList<>();
        // Collects the drive ids so deleteDrives can be given them. The one manual drive is the
        // only pending summary, deleting it returns 1, and the pending count drops to 0.
        for (TripSummary drive : binder.getPendingDriveSummaries(0)) {
            drives.add(drive.driveId);
        }
        assertEquals(1, drives.size());
        assertEquals(1, binder.deleteDrives(drives));
        assertEquals(0, binder.getPendingDrivesState().getPendingDriveCount());
    }

    @Test
    public void trackerStartedByItsFactoryHandsFixesToTheListenerUntilStopped() {
        LocationTracker tracker = new TrackerFactory(org.robolectric.RuntimeEnvironment.getApplication()).createTracker();
        assertFalse(tracker.isRunning());
        // Fine location is granted after the tracker is created but before start, and start then
        // reports running.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tracker.start();
        assertTrue(tracker.isRunning());
        List<Location> fixes = new ArrayList<>();
        LocationListener2 listener = fixes::add;
        // Asks LocationProviders for updates every 1000 ms at priority 100, with a listener that
        // only collects the fixes it receives.
        LocationProviders.locationProvider.requestUpdates(LocationRequest.create().setIntervalMillis(1000).setPriority(100), listener);
        LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(50.85));
        // Idling the main looper delivers the simulated fix to the listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.size());
        assertEquals(50.85, fixes.get(0).getLatitude(), 1e-9);

        tracker.stop();
        assertFalse(tracker.isRunning());
        // After stop, a new fix must not reach the listener, so the count stays at 1.
        shadowOf(lm).simulateLocation(fix(50.86));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.size());
    }

    /**
     * Builds a GPS fix with accuracy 5 and the current wall-clock and elapsed-realtime times. The
     * longitude is fixed, so only the latitude tells two fixes apart.
     */
    private static Location fix(double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(4.35);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
