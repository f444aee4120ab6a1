/*
 * Sends a REQUEST_LOCATION push for one tag, then feeds GPS fixes while the device clock moves ten
 * seconds per step so the app's interval timer fires, and reads what the server received for
 * post_tag_location. step pairs one fix with the interval passing plus a short wall-clock wait for
 * network replies. settle polls a condition while running main-looper work that is already due.
 * The first tick meets a 5xx, so its fix must go up with the next one.
 */
package com.talvario.drivewell;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import be.fleetanddrivercare.drivingapp.launcher.Phone;
import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.server.AppServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A REQUEST_LOCATION push starts live tracking of one tag: GPS fixes go up as
 * post_tag_location once per interval until the duration ends (one that meets a 5xx stays queued and
 * goes with the next); a request for another tag meanwhile is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackingTest {
    /**
     * Every posted record must carry this MAC address as tag_mac_address.
     */
    private static final String TAG = "d4:ca:6e:00:00:01";

    @Test
    public void requestedTagIsTrackedForTheDurationAndAnotherTagIsRefused() throws Exception {
        try (AppRun run = AppRun.signedIn("live@example.org", new JsonObject())) {
            Application app = RuntimeEnvironment.getApplication();
            AppServerStandIn server = run.servers.appServer();
            // Interval 10 and duration 45 give ticks at about 10, 20, 30 and 40, so four fixes in
            // all.
            requestLocation(app, TAG, 10, 45);
            // another tag, at another pace: refused, the first request's interval and duration hold
            requestLocation(app, "d4:ca:6e:00:00:02", 5, 300);

            // ticks at about 10, 20, 30 and 40 s send the newest fix; the first meets a 5xx
            server.setUnavailable("post_tag_location", true);
            step(app, 50.85);
            // Waits until a 503 is recorded, which shows the first tick tried to send.
            settle(() -> run.servers.answered("post_tag_location", 503) > 0);
            // The failed attempt adds nothing to posted.
            assertEquals(0, server.posted("post_tag_location").size());
            server.setUnavailable("post_tag_location", false);
            // Seven more steps move the clock 70 further, well past the 45 duration, so steps
            // after the tick at about 40 must send nothing.
            for (int i = 1; i < 8; i++) step(app, 50.85 + i * 0.001);
            List<JsonObject> posted = server.posted("post_tag_location");
            // The four are the fix queued at the failed first tick (50.85) and those of the ticks
            // at about 20, 30 and 40 (50.851 to 50.853).
            assertEquals(4, posted.size());
            for (int i = 0; i < 4; i++) {
                assertEquals(TAG, posted.get(i).get("tag_mac_address").getAsString());
                // The tolerance is ten times smaller than the 0.001 step, so each record must
                // match its own fix.
                assertEquals(50.85 + i * 0.001, posted.get(i).getAsJsonObject("location").get("lat").getAsDouble(), 1e-4);
            }
        }
    }

    /** A GPS fix, then the interval passes on the device's clock while the network answers. */
    private static void step(Application app, double lat) throws InterruptedException {
        // simulateLocation hands the fix to the registered listeners, and idleFor then moves the
        // main looper's clock 10 seconds, running any timers due within it.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(lat, 4.35));
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        // A further 1500 of wall time, spent in settle, lets network calls on other threads answer
        // without moving the device clock.
        long end = System.currentTimeMillis() + 1500;
        settle(() -> System.currentTimeMillis() > end);
    }

    /** Waits (up to 10 s) with the device's clock standing still. */
    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Returns when done holds or after 10000 of wall time, whichever comes first; a timeout
        // does not throw, so callers must assert afterwards.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // idle runs only work already due, which keeps the device clock still while waiting.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The push as GCM delivers it: collapse key REQUEST_LOCATION, the tag, frequency and duration. */
    private static void requestLocation(Application app, String mac, int frequency, int duration) {
        Phone.push(app, "REQUEST_LOCATION", null, null, "request_location=" + mac, "frequency=" + frequency, "duration=" + duration);
        Screen.run(300);
    }

    /**
     * The fix carries the current wall time and elapsed realtime, so it is as new as the step that
     * delivers it.
     */
    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
