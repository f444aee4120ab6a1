package com.talvario.drivewell;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.talvario.drivewell.api.CmtBoundServiceIF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import be.fleetanddrivercare.drivingapp.launcher.Host;
import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The SyncThread fetches get_config when due, keeps only the known keys and the service re-reads them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigFetchTest {
    @Test
    public void forcedRefreshStoresKnownKeysAndRetriesAfterARefusal() throws Exception {
        try (AppRun run = AppRun.signedIn("config@example.org", new JsonObject())) {
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            // Binding to the hosted service instance gives the same bound interface the app itself
            // uses.
            CmtBoundServiceIF service = (CmtBoundServiceIF) Host.service(DriveWellService.class.getName()).get()
                    .onBind(new Intent(app, DriveWellService.class));
            run.servers.appServer().putConfig("config_version", "4");
            run.servers.appServer().putConfig("clog_time_before_ship_msecs", "3600000");
            run.servers.appServer().putConfig("drive_detector_enabled", "off");
            run.servers.appServer().putConfig("no_such_setting", "1");

            // the server refuses the app's key: nothing is applied, and the fetch stays due
            run.servers.appServer().setRequiredApiKey("some-other-app");
            // Marks the config fetch as due, so the next sync asks for get_config.
            assertTrue(service.forceConfigRefresh());
            syncNow(app);
            assertFalse(prefs.contains("clog_time_before_ship_msecs"));

            // Clearing the required key lets the next request through; the change count is taken
            // after the refused sync, so only the coming sync's broadcast is measured.
            run.servers.appServer().setRequiredApiKey(null);
            int changes = Collections.frequency(SyncTest.actions(app), "CONFIGURATION_CHANGED");
            syncNow(app);
            assertEquals("3600000", prefs.getString("clog_time_before_ship_msecs", null));
            assertEquals("4", prefs.getString("config_version", null));
            // The default of true makes this fail if the key was never written, so it proves "off"
            // was stored as false.
            assertFalse(prefs.getBoolean("drive_detector_enabled", true));
            assertFalse(prefs.contains("no_such_setting"));
            // The default of 0 makes this fail unless the fetch time was actually recorded.
            assertTrue(prefs.getLong("configuration_fetch_last_ms", 0) > 0);
            assertEquals(changes + 1, Collections.frequency(SyncTest.actions(app), "CONFIGURATION_CHANGED"));
            // the service re-read its log settings on CONFIGURATION_CHANGED
            java.lang.reflect.Field rotate = Class.forName("com.talvario.drivewell.service.CLog").getDeclaredField("rotateIntervalMs");
            rotate.setAccessible(true);
            assertEquals(3600000L, rotate.getLong(null));
        }
    }

    /** A sync as SyncJobService asks for one, run to its SYNC_FINISHED. */
    public static void syncNow(Application app) {
        // Counts earlier finishes first, so the wait needs a new SYNC_FINISHED: with 2 already
        // sent, it waits for a third.
        int finished = Collections.frequency(SyncTest.actions(app), "SYNC_FINISHED");
        app.sendBroadcast(new Intent(app.getPackageName() + ".action.SYNC_NOW_REQUEST"));
        // Fails after 30 s of waiting if that sync never finishes.
        SyncTest.await(() -> Collections.frequency(SyncTest.actions(app), "SYNC_FINISHED") > finished, 30000);
    }
}
