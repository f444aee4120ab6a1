/*
 * Checks, under Robolectric, when the service registers its own GPS listener and which location
 * warnings it posts. The first test follows a short GPS burst after an ambiguous activity score.
 * It then starts a manual drive, whose fix is broadcast as LOCATION_RECEIVED and whose GPS is
 * switched on and off in windows. The second test turns providers and the fine-location permission
 * off and on, and reads each warning notification's tap target. The helpers advance the main
 * looper in one-second steps and read listeners and notifications from the shadows.
 */
package com.talvario.drivewell.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.DetectedActivity;
import com.talvario.drivewell.api.RecordingLevel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GPS bursts for detection, the duty cycle while recording, LOCATION_RECEIVED, and the provider and permission warnings. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    @After
    public void tearDown() {
        RunningApp.stop();
    }

    @Test
    public void burstOnAnAmbiguousActivityThenDutyCycledGpsWhileRecordingBroadcastsItsFixes() throws Exception {
        RunningApp app = RunningApp.start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .signIn("user-38");
        // Signed in but with no activity yet, the service's listener is not on the GPS provider.
        assertFalse(gpsRequested(app));

        // an ambiguous in-vehicle score asks for a burst; without a fix it ends after the "on" window
        app.activity(DetectedActivity.IN_VEHICLE, 60);
        assertTrue(gpsRequested(app));
        // Eleven seconds with no fix outlast the burst's window, so the listener is removed and no
        // drive starts.
        runFor(11000);
        assertFalse(gpsRequested(app));
        assertEquals(RecordingLevel.LOW, app.thread().getRecordingLevel());

        // Marks the start of the manual drive, used below to check that the first GPS-off came
        // more than 90 s later.
        long high = SystemClock.uptimeMillis();
        assertTrue(app.appSide().startDriveManually());
        Screen.run(1000);
        assertTrue(gpsRequested(app));
        app.gpsFix(50.85, 4.35, 12f);
        List<Intent> received = app.sent("action.LOCATION_RECEIVED");
        assertEquals(1, received.size());
        Location location = received.get(0).getParcelableExtra("extra.LOCATION_DATA");
        assertEquals(50.85, location.getLatitude(), 1e-9);

        // duty cycle: the fix keeps the GPS on through the first window (45 s), the next window
        // without one turns it off (50 s later), and it comes on again after the "off" time (50 s)
        untilGps(app, false, 120000);
        assertTrue(SystemClock.uptimeMillis() - high > 90000);
        long off = SystemClock.uptimeMillis();
        untilGps(app, true, 60000);
        long offTime = SystemClock.uptimeMillis() - off;
        // Allows a few seconds either side of the 50 s off time, since runFor moves in one-second
        // steps.
        assertTrue("off for " + offTime, offTime >= 48000 && offTime <= 53000);
    }

    @Test
    public void providersAndPermissionRaiseAndClearTheirWarningsWithTheirTapTargets() throws Exception {
        RunningApp app = RunningApp.start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .signIn("user-38");
        LocationManager lm = (LocationManager) app.app.getSystemService(Context.LOCATION_SERVICE);

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Screen.run(1000);
        // 19031 is the GPS-off warning; tapping it opens the location source settings.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", tapAction(app, 19031));
        // with the GPS off no burst is tried
        app.activity(DetectedActivity.IN_VEHICLE, 60);
        assertFalse(gpsRequested(app));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Screen.run(1000);
        assertNull(notification(app, 19031));

        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Screen.run(1000);
        assertEquals(Intent.ACTION_VIEW, tapAction(app, 19030));
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Screen.run(1000);
        assertNull(notification(app, 19030));

        // With fine location denied, the PROVIDERS_CHANGED broadcast below is followed by warning
        // 19038, whose tap starts the main activity.
        shadowOf(app.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(app.qualified("action.START_MAIN_ACTIVITY"), tapAction(app, 19038));
        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The warning is checked gone right after the GPS_PERMISSION_GRANTED broadcast, with no
        // time run in between.
        app.broadcast(new Intent(app.qualified("action.GPS_PERMISSION_GRANTED")));
        assertNull(notification(app, 19038));
    }

    private static boolean gpsRequested(RunningApp app) {
        LocationManager lm = (LocationManager) app.app.getSystemService(Context.LOCATION_SERVICE);
        // Only the service's own gpsListener counts, so other listeners on the GPS provider, such
        // as a tracker's, do not make this true.
        return shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(app.thread().recordingManager.gpsListener);
    }

    /** Lets time pass until the GPS is requested or not as given, within the given time. */
    private static void untilGps(RunningApp app, boolean requested, long maxMs) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + maxMs;
        while (gpsRequested(app) != requested) {
            // Checked before each step, so the loop returns at once when the state already holds,
            // and fails the test once maxMs has passed.
            assertTrue("GPS requested=" + requested + " in time", SystemClock.uptimeMillis() < end);
            runFor(1000);
        }
    }

    /** Lets the given time pass in one-second steps, so the service thread's timers run as it goes. */
    private static void runFor(long ms) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            // Each step moves the looper's clock by a whole second, so the wait can overrun the
            // end by just under a second. The 15 ms real sleep gives other threads time between
            // steps.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(15);
        }
    }

    /**
     * Returns null when no notification with this id is posted.
     */
    static Notification notification(RunningApp app, int id) {
        return shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String tapAction(RunningApp app, int id) {
        Notification notification = notification(app, id);
        assertTrue("notification " + id, notification != null);
        // Fails when the notification is missing. Returns null when it has no tap intent, and
        // otherwise the action of the intent saved in its PendingIntent.
        return notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent().getAction();
    }
}
