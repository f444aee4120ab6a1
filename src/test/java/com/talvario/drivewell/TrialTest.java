package com.talvario.drivewell;


import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.fleetanddrivercare.drivingapp.launcher.Host;
import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    static final long DAY = 24L * 3600 * 1000;

    /** A trial account whose expiry the stand-in server sets, signed in through the app's screens. */
    static AppRun trialUser(String email, long expiresInMs) throws Exception {
        AppRun run = AppRun.start();
        JsonObject account = new JsonObject();
        account.addProperty("email", email);
        String userId = run.servers.appServer().createAccount(account);
        run.servers.appServer().setCustomerMode(userId, "TRIAL_USER");
        run.servers.appServer().setExpiration(userId, System.currentTimeMillis() + expiresInMs);
        LocationPermissionTest.pinLogin(run, email);
        run.tap("gps_permission_continue");
        Host.answerPermissionRequest(run.activity, true);
        Screen.run(1500);
        return run;
    }

    @Test
    public void lastDaysShowTheBanner() throws Exception {
        try (AppRun run = trialUser("hal@example.org", 2 * DAY - 3600_000)) {
            assertNotNull(run.screen(), Screen.find(run.activity.getWindow().getDecorView(), "2 days left in your trial"));
            assertTrue(run.activity.getServiceLifecycle().getConfiguration().isDriveDetectionActive());
        }
    }
}
