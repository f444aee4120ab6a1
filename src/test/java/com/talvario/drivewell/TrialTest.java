package com.talvario.drivewell;


import com.google.gson.JsonObject;
import com.talvario.drivewell.api.CmtBoundServiceIF;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import be.fleetanddrivercare.drivingapp.R;
import be.fleetanddrivercare.drivingapp.launcher.Host;
import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.server.AppServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    /**
     * 86,400,000 ms; the L keeps the product and multiples such as 10 × DAY in long arithmetic.
     */
    static final long DAY = 24L * 3600 * 1000;

    /** A trial account whose expiry the stand-in server sets, signed in through the app's screens. */
    static AppRun trialUser(String email, long expiresInMs) throws Exception {
        AppRun run = AppRun.start();
        JsonObject account = new JsonObject();
        account.addProperty("email", email);
        String userId = run.servers.appServer().createAccount(account);
        run.servers.appServer().setCustomerMode(userId, "TRIAL_USER");
        // Set before the login, so the date is already on the account when the app signs in.
        run.servers.appServer().setExpiration(userId, System.currentTimeMillis() + expiresInMs);
        LocationPermissionTest.pinLogin(run, email);
        run.tap("gps_permission_continue");
        // The host answers the system permission request as granted; 1.5 s lets the app act on it.
        Host.answerPermissionRequest(run.activity, true);
        Screen.run(1500);
        return run;
    }

    @Test
    public void lastDaysShowTheBanner() throws Exception {
        // 2 × DAY − 1 h leaves 47 hours, which the banner is expected to show as 2 days.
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
            // A day in the past on the server only; the app sees nothing of it until it fetches
            // the profile again.
            run.servers.appServer().setExpiration(userId, System.currentTimeMillis() - DAY);
            run.tap("OK");
            // the app's own profile refresh (the Profile screen), then home again
            DrawerLayout drawer = (DrawerLayout) run.activity.findViewById(R.id.drawer_layout);
            // Opening with animate false puts the drawer open at once; the 500 ms run lets it
            // settle before Profile is tapped.
            drawer.openDrawer(Gravity.START, false);
            Screen.run(500);
            run.tap("Profile");
            // the drawer's slide, which the host does not animate
            drawer.closeDrawer(Gravity.START, false);
            Screen.run(1500);
            // Dashboard from the drawer, with Profile on the back stack
            drawer.openDrawer(Gravity.START, false);
            Screen.run(500);
            // Returning to the dashboard after the refresh is expected to land on the
            // trial-expired screen instead.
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

    /** A PIN asked for before the trial ended does not sign the phone in after it has ended. */
    @Test
    public void trialEndingAfterThePinRequestRefusesTheLogin() throws Exception {
        try (AppRun run = AppRun.start()) {
            JsonObject account = new JsonObject();
            account.addProperty("email", "joy@example.org");
            String userId = run.servers.appServer().createAccount(account);
            run.tap("login");
            run.type("loginEmailEditText", "joy@example.org");
            run.tap("loginRequestPinText");
            // The trial ends one second ago, after the PIN was mailed but before it is typed, so
            // the PIN itself is still the right one.
            run.servers.appServer().setExpiration(userId, System.currentTimeMillis() - 1000);
            run.type("loginPinEditText", run.servers.outbox().lastPinFor("joy@example.org"));
            run.tap("loginAuthPinText");
            assertNotNull(run.screen(), run.find("Your trial period has ended."));
            // The refused login leaves no user id stored.
            assertNull(run.activity.getServiceLifecycle().getConfiguration().getUserID());
        }
    }

    /** The service's self-registration from a phone whose trial account has ended gets that end, not a new trial. */
    @Test
    public void selfAuthFromAPhoneWhoseTrialEndedKeepsTheEnd() throws Exception {
        try (AppRun run = AppRun.start()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            AppServerStandIn server = run.servers.appServer();
            CmtBoundServiceIF service = (CmtBoundServiceIF) Host.service(DriveWellService.class.getName()).get()
                    .onBind(new Intent(run.activity, DriveWellService.class));
            service.selfAuthenticate();
            // The test polls the default preferences for up to 15 s until selfAuthenticate has
            // stored a user id.
            SyncTest.await(() -> prefs.getString("user_id", null) != null, 15000);
            String first = prefs.getString("user_id", null);
            server.setExpiration(first, System.currentTimeMillis() - DAY);
            server.revokeDevice(run.activity.getServiceLifecycle().getConfiguration().getDeviceID());
            service.selfAuthenticate();
            // Defaulting to first when the key is absent keeps the wait going until a different id
            // is stored.
            SyncTest.await(() -> !first.equals(prefs.getString("user_id", first)), 15000);
            assertEquals(server.profile(first).get("expiration_date"), server.profile(prefs.getString("user_id", null)).get("expiration_date"));
        }
    }
}
