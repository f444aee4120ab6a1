package com.talvario.drivewell;


import com.google.gson.JsonObject;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.fleetanddrivercare.drivingapp.R;
import be.fleetanddrivercare.drivingapp.launcher.Host;
import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    @Test
    public void pastExpiryLocksTheAppAndStopsDriveDetection() throws Exception {
        try (AppRun run = trialUser("ivy@example.org", 10 * DAY)) {
            assertTrue(run.activity.getServiceLifecycle().getConfiguration().isDriveDetectionActive());
            String userId = run.servers.appServer().userIdForEmail("ivy@example.org");
            run.servers.appServer().setExpiration(userId, System.currentTimeMillis() - DAY);
            run.tap("OK");
            // the app's own profile refresh (the Profile screen), then home again
            DrawerLayout drawer = (DrawerLayout) run.activity.findViewById(R.id.drawer_layout);
            drawer.openDrawer(Gravity.START, false);
            Screen.run(500);
            run.tap("Profile");
            // the drawer's slide, which the host does not animate
            drawer.closeDrawer(Gravity.START, false);
            Screen.run(1500);
            // Dashboard from the drawer, with Profile on the back stack
            drawer.openDrawer(Gravity.START, false);
            Screen.run(500);
            run.tap("Dashboard");
            drawer.closeDrawer(Gravity.START, false);
            Screen.run(1500);
            assertTrue(run.screen(), StartUpTest.shown(run.activity) instanceof TrialExpiredFragment);
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
            assertFalse(run.activity.getServiceLifecycle().getConfiguration().isDriveDetectionActive());
            run.tap("emailUsButton");
            assertTrue(run.screen(), StartUpTest.shown(run.activity) instanceof ContactUsByEmailFragment);
        }
    }
}
