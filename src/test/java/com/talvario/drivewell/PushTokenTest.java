/*
 * After sign-in, waits until the app has stored a push token and cleared its send-required flag,
 * then compares that token with InstanceID's and with the first update_device_settings post. It
 * turns the new-results setting off while the server answers 503, and the flag must stay set after
 * a resume. The next resume after recovery must send the change and clear the flag. Finally an
 * ordinary resume must send nothing, while backdating the refresh time past three hours makes a
 * resume send the token again.
 */
package com.talvario.drivewell;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import be.fleetanddrivercare.drivingapp.R;
import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.server.AppServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * On sign-in the app sends its InstanceID token and push settings by update_device_settings;
 * a setting changed in Settings goes up on the next resume (again after a 5xx), and the token is
 * sent again once three hours have passed.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    private static final String REQUIRED = "com.talvario.drivewell.IS_SEND_DEVICE_SETTINGS_REQUIRED";
    private static final String TOKEN = "com.talvario.drivewell.PREF_PUSH_REGISTRATION_ID";

    @Test
    public void tokenAndSettingsGoUpOnAuthOnChangeAndOnSchedule() throws Exception {
        try (AppRun run = AppRun.signedIn("token@example.org", new JsonObject())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            AppServerStandIn server = run.servers.appServer();
            // The flag defaults to true here, so an absent flag does not count as done.
            SyncTest.await(() -> prefs.contains(TOKEN) && !prefs.getBoolean(REQUIRED, true), 15000);
            String token = InstanceID.getInstance(run.activity)
                    .getToken(run.activity.getString(R.string.push_sender_id).replace("p", ""), "GCM");
            assertEquals(token, prefs.getString(TOKEN, null));
            // Picks the first post that carries push_token; get throws if none did.
            JsonObject first = server.posted("update_device_settings").stream().filter(p -> p.has("push_token")).findFirst().get();
            assertEquals(token, first.get("push_token").getAsString());
            assertTrue(first.get("use_notifications_for_new_results").getAsBoolean());

            // the user turns new-results pushes off while the server is down: the change waits
            server.setUnavailable("update_device_settings", true);
            run.activity.showFragment("SettingsFragment");
            Screen.run(2000);
            run.find("settingsNotifyNewResults").performClick();
            // each resume with a send flagged makes two: the settings alone, then with a fresh token
            leaveAndReturn(run);
            // One resume while the server is down yields exactly two 503 answers.
            SyncTest.await(() -> run.servers.answered("update_device_settings", 503) == 2, 15000);
            // The default is false here, so only a stored true passes.
            assertTrue(prefs.getBoolean(REQUIRED, false));
            server.setUnavailable("update_device_settings", false);
            // The count of successful answers so far is the baseline, so exactly two more must
            // follow the next resume.
            int ok = run.servers.answered("update_device_settings", 200);
            leaveAndReturn(run);
            SyncTest.await(() -> run.servers.answered("update_device_settings", 200) == ok + 2, 15000);
            assertFalse(prefs.getBoolean(REQUIRED, true));
            assertFalse(last(server).get("use_notifications_for_new_results").getAsBoolean());

            // a plain resume sends nothing; three hours after the last send the token goes again
            int sent = server.posted("update_device_settings").size();
            leaveAndReturn(run);
            Screen.run(2000);
            assertEquals(sent, server.posted("update_device_settings").size());
            // 3 × 3600 × 1000 = 10800000 ms; another 1000 puts the last send just past three hours
            // ago.
            prefs.edit().putLong("com.talvario.drivewell.PUSH_TOKEN_REMOTE_REFRESH_TIME",
                    System.currentTimeMillis() - 3 * 3600 * 1000L - 1000).apply();
            leaveAndReturn(run);
            SyncTest.await(() -> server.posted("update_device_settings").size() > sent, 15000);
            assertEquals(token, last(server).get("push_token").getAsString());
        }
    }

    /** The user leaves the app and comes back: the activity stops and restarts. */
    private static void leaveAndReturn(AppRun run) {
        run.controller.pause().stop().restart().resume();
    }

    private static JsonObject last(AppServerStandIn server) {
        // The newest post; this throws if nothing was posted.
        List<JsonObject> l = server.posted("update_device_settings");
        return l.get(l.size() - 1);
    }
}
