package com.talvario.drivewell.service;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.talvario.drivewell.AppRun;
import com.talvario.drivewell.DriveWellService;
import com.talvario.drivewell.MainDrawerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import be.fleetanddrivercare.drivingapp.launcher.Host;
import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.server.StandInServers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A phone with Bluetooth on and location allowed, the stand-in servers, and the app logged in (PIN by
 * mail) to an account whose profile has tag_user set, so the app's own login turns on the tag detector.
 */
final class TagDriver implements AutoCloseable {
    final StandInServers servers;
    final Application app;
    final String userId;
    private final ActivityController<MainDrawerActivity> screen;

    TagDriver() throws Exception {
        servers = AppRun.servers();
        JsonObject account = new JsonObject();
        account.addProperty("email", "tag.driver@example.org");
        account.addProperty("first_name", "Tom");
        account.addProperty("tag_user", true);
        account.addProperty("customer_mode", "CLIENT_USER");
        userId = servers.appServer().createAccount(account);

        app = RuntimeEnvironment.getApplication();
        // The tag's advertise() returns early while the adapter is off, so Bluetooth has to be on
        // before anything scans.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // what the user grants when asked
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Host.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainDrawerActivity.class.getName());
        screen = Robolectric.buildActivity(MainDrawerActivity.class, launch).setup();
        MainDrawerActivity activity = screen.get();
        Screen.run(2000);

        // Play services' own "missing" dialog, then the log-in screen: a PIN by mail, then the PIN
        Screen.back(activity);
        AppRun.logIn(activity, servers, "tag.driver@example.org");
        // Nothing below works until login has created the drive monitor and its tag detector, so
        // construction waits for both.
        waitFor("the tag detector", 10, () -> service().driveMonitor != null && service().driveMonitor.tagDetector != null);
    }

    TelematicsManager service() {
        return (TelematicsManager) ((DriveWellService) Host.service(DriveWellService.class.getName()).get()).getManager();
    }

    ServiceBinder binder() {
        DriveWellService s = (DriveWellService) Host.service(DriveWellService.class.getName()).get();
        return (ServiceBinder) s.onBind(new Intent(app, DriveWellService.class));
    }

    BtController tagDetector() {
        return service().driveMonitor.tagDetector;
    }

    /** Lets time pass (the phone's clock in step) until the condition holds. */
    void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // Each step moves the looper 20 ms and also sleeps 20 ms, so seconds * 50 steps is that
        // many seconds on both clocks. For example, 10 gives 500 steps.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("waited for " + what, i < seconds * 50);
            step();
        }
        // Runs the work the met condition has just posted, so callers assert on a settled state.
        settle();
    }

    private void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Host.deliverStartedServices();
        // The tag's radio thread runs on wall-clock time, not the looper's, so real time has to
        // pass as well.
        Thread.sleep(20);
    }

    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Host.deliverStartedServices();
    }

    /** Moves the phone's clock on at once, so the app's timers due in that time run. */
    void passTime(int seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // The looper jumps at once, but the tag only acts on real time. The 200 ms gives its 100
        // ms advertising loop a couple of turns before things settle.
        Thread.sleep(200);
        settle();
    }

    /** Drives on with a GPS fix each second until the condition holds. */
    void driveUntil(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("waited for " + what, i < seconds * 50);
            // One fix every 50 steps is one per second, starting with the first step.
            if (i % 50 == 0) {
                fix(50.85, 4.35);
            }
            step();
        }
        settle();
    }

    /** A GPS fix, as the location provider hands it to the app. */
    Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        // Speed is in metres per second: 12 m/s is about 43 km/h.
        fix.setSpeed(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return fix;
    }

    /** The drive starts and stops the tag detector announced: "start mac" or "stop mac". */
    List<String> startStops() {
        List<String> out = new ArrayList<>();
        String action = app.getPackageName() + ".action.START_STOP_CHANGE";
        // Iterates over a copy, so broadcasts sent while this runs do not disturb the loop.
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (action.equals(intent.getAction())) {
                StartStopTuple tuple = intent.getParcelableExtra("extra.START_STOP_CHANGE");
                if (tuple.method == com.talvario.drivewell.api.DriveStartStopMethod.TAG) {
                    // Only level HIGH counts as a start. Any other level is reported as a stop.
                    out.add((tuple.level == com.talvario.drivewell.api.RecordingLevel.HIGH ? "start " : "stop ") + intent.getStringExtra("extra.START_STOP_CHANGE_TAG"));
                }
            }
        }
        return out;
    }

    List<JsonObject> posted(String call) {
        return servers.appServer().posted(call);
    }

    @Override
    public void close() throws Exception {
        // the user leaves the app (its model stops its timers and leaves the bus), then the service goes
        screen.pause().stop().destroy();
        // The activity goes first, then the service, and the servers last, so the app is down
        // before its servers are.
        Host.stop();
        servers.close();
    }
}
