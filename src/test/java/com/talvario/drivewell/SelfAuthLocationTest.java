package com.talvario.drivewell;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.talvario.drivewell.api.CmtBoundServiceIF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import be.fleetanddrivercare.drivingapp.launcher.Host;
import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.server.AppServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The binder's selfAuthenticate registers an empty profile (nothing is kept after a
 * 5xx); the first known location then goes up once by update_profile, retried on a provider change.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfAuthLocationTest {
    /**
     * Preference key whose presence marks the initial location as delivered; the test checks it
     * only with contains, never its value.
     */
    private static final String PUSHED = "com.talvario.drivewell.PREF_PUSHED_INITIAL_LOCATION";

    @Test
    public void selfAuthRegistersAndTheInitialLocationIsSentOnce() throws Exception {
        try (AppRun run = AppRun.start()) {
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            AppServerStandIn server = run.servers.appServer();
            // The binder from onBind is cast to CmtBoundServiceIF, so selfAuthenticate goes
            // through the same interface a bound client would use.
            CmtBoundServiceIF service = (CmtBoundServiceIF) Host.service(DriveWellService.class.getName()).get()
                    .onBind(new Intent(app, DriveWellService.class));
            // User count before registering; the later check expects exactly one more, so one
            // successful register must add exactly one user.
            int users = server.userIds().size();

            server.setUnavailable("register", true);
            service.selfAuthenticate();
            SyncTest.await(() -> run.servers.answered("register", 503) > 0, 15000);
            Screen.run(500);
            assertNull(prefs.getString("user_id", null));
            server.setUnavailable("register", false);
            service.selfAuthenticate();
            SyncTest.await(() -> prefs.getString("user_id", null) != null, 15000);
            String userId = prefs.getString("user_id", null);
            assertEquals(users + 1, server.userIds().size());
            assertNotNull(server.profile(userId));
            assertNotNull(prefs.getString("com.talvario.drivewell.PROFILE_JSON", null));

            // a location appears with a provider change; the first send meets a 5xx, the next one lands
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // Seeds a GPS last known location at 50.85, 4.35; the later lat/lon checks compare
            // against these within 1e-4.
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, LiveTrackingTest.fix(50.85, 4.35));
            server.setUnavailable("update_profile", true);
            // Only a provider-change broadcast is sent here; no location update is simulated, so
            // the send must start from the last known fix.
            app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
            SyncTest.await(() -> run.servers.answered("update_profile", 503) > 0, 15000);
            Screen.run(500);
            // After the 503 the pushed flag must still be absent, which leaves the next provider
            // change free to retry.
            assertFalse(prefs.contains(PUSHED));
            server.setUnavailable("update_profile", false);
            app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
            SyncTest.await(() -> prefs.contains(PUSHED), 15000);
            assertEquals(50.85, server.initialLocation(userId).get("lat").getAsDouble(), 1e-4);
            assertEquals(4.35, server.initialLocation(userId).get("lon").getAsDouble(), 1e-4);
            // A third provider change after success must not send again: after three seconds of
            // run time, update_profile has exactly one 200 answer.
            app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
            Screen.run(3000);
            assertEquals(1, run.servers.answered("update_profile", 200));
        }
    }
}
