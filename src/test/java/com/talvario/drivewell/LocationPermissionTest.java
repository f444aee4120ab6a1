package com.talvario.drivewell;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import be.fleetanddrivercare.drivingapp.launcher.Host;
import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest {

    /** PIN login through the app's screens, by a user who has not yet granted the location permission. */
    static void pinLogin(AppRun run, String email) {
        run.tap("login");
        run.type("loginEmailEditText", email);
        run.tap("loginRequestPinText");
        run.type("loginPinEditText", run.servers.outbox().lastPinFor(email));
        run.tap("loginAuthPinText");
    }

    @Test
    public void refusalReturnsToDashboardAndIsAskedOnce() throws Exception {
        try (AppRun run = AppRun.start()) {
            pinLogin(run, "bob@example.org");
            run.tap("gps_permission_why");
            assertNotNull(run.screen(), run.find("Location permission"));
            Screen.back(run.activity);
            run.tap("gps_permission_continue");
            assertTrue(Host.answerPermissionRequest(run.activity, false));
            Screen.run(1500);
            assertNotNull(run.screen(), Screen.find(run.activity.getWindow().getDecorView(), "dashScoreLayout"));
            run.controller.pause().resume();
            Screen.run(1500);
            assertNull(run.screen(), Screen.find(run.activity.getWindow().getDecorView(), "gps_permission_continue"));
        }
    }

    @Test
    public void grantTellsTheService() throws Exception {
        try (AppRun run = AppRun.start()) {
            pinLogin(run, "ann@example.org");
            run.tap("gps_permission_continue");
            assertTrue(Host.answerPermissionRequest(run.activity, true));
            Screen.run(1500);
            assertNotNull(run.screen(), Screen.find(run.activity.getWindow().getDecorView(), "dashScoreLayout"));
            String action = RuntimeEnvironment.getApplication().getPackageName() + ".action.GPS_PERMISSION_GRANTED";
            boolean sent = false;
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
                sent |= action.equals(intent.getAction());
            }
            assertTrue(sent);
            boolean serviceListens = false;
            for (android.content.BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action))) {
                serviceListens |= receiver.getClass().getName().equals("com.talvario.drivewell.service.ServiceIntentReceiver");
            }
            assertTrue(serviceListens);
        }
    }
}
