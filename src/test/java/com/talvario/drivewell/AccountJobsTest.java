/*
 * Robolectric tests that drive the app as a signed-in user against test servers. They cover
 * profile editing, settings switches, standby, deregistration, forced sign-out, help and contact,
 * deep links and analytics. Each test opens an AppRun for an account inside try-with-resources and
 * shows a screen by its fragment tag. It waits a set number of milliseconds with Screen.run, then
 * checks views, default shared preferences and the server's recorded state. Small helpers find
 * views by id name or visible text through AppRun.find, and wrap common steps such as opening a
 * screen, editing a profile row or flipping a switch.
 */
package com.talvario.drivewell;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import be.fleetanddrivercare.drivingapp.R;
import be.fleetanddrivercare.drivingapp.launcher.Phone;
import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in user's own jobs: profile, settings, standby, deregistration, help, deep links, update notice. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Builds the smallest account JSON used here: only a first name and a username.
     */
    private static JsonObject account(String firstName, String username) {
        JsonObject a = new JsonObject();
        a.addProperty("first_name", firstName);
        a.addProperty("username", username);
        return a;
    }

    /**
     * The app's default shared preferences, read directly to check what a settings switch or
     * spinner stored.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Shows the fragment by tag and waits 2000 ms before the caller inspects the screen.
     */
    private static void open(AppRun run, String tag) {
        run.activity.showFragment(tag);
        Screen.run(2000);
    }

    /** The profile row under the given header. */
    private static EditText row(AppRun run, String header) {
        // Every row uses the same profileRowEditText id, so the edit box is found through the
        // header's parent, and a missing header fails with the whole screen as the message.
        View h = run.find(header);
        assertNotNull(run.screen(), h);
        return (EditText) ((View) h.getParent()).findViewById(R.id.profileRowEditText);
    }

    private static void edit(AppRun run, String header, String text) {
        // Sets the text directly, then waits 300 ms so change handling can update the Save state
        // before it is checked.
        row(run, header).setText(text);
        Screen.run(300);
    }

    /** Taps a switch (a switch has no click listener of its own, so Screen.tap reports no tap). */
    private static void flip(AppRun run, String id) {
        CompoundButton b = (CompoundButton) run.find(id);
        assertNotNull(run.screen(), b);
        // The 1000 ms wait lets the switch's effect, such as a stored preference, land before the
        // next assertion.
        b.performClick();
        Screen.run(1000);
    }

    private static boolean saveEnabled(AppRun run) {
        // Save is a layout, so its state is read from the enabled flag of saveProfileLayout.
        return run.find("saveProfileLayout").isEnabled();
    }

    @Test
    public void editProfile() throws Exception {
        try (AppRun run = AppRun.signedIn("dan@example.org", account("Dan", "danny"))) {
            // A second account is created so that its username can be tried later as a clash.
            run.servers.appServer().createAccount(account("Eve", "evie"));
            open(run, "ProfileFragment");
            assertEquals(run.screen(), "Dan", row(run, "First name").getText().toString());
            assertEquals("danny", row(run, "Username").getText().toString());
            assertEquals("dan@example.org", row(run, "Email").getText().toString());
            assertFalse("nothing changed yet", saveEnabled(run));

            // a username shorter than its minimum keeps Save off; a valid one turns it on
            edit(run, "Username", "d");
            assertFalse(saveEnabled(run));
            edit(run, "Username", "dan_the_man");
            assertFalse("an empty mobile is not valid", saveEnabled(run));
            edit(run, "Mobile", "0470123456");
            assertTrue(run.screen(), saveEnabled(run));
            run.tap("saveProfileLayout");
            Screen.run(1500);
            // The username is read back from the server profile, which shows the save reached the
            // server and not just the screen.
            String userId = run.servers.appServer().userIdForEmail("dan@example.org");
            assertEquals("dan_the_man", run.servers.appServer().profile(userId).get("username").getAsString());
            assertNotNull(run.screen(), run.find("successMessage"));

            // a bad email keeps Save off
            edit(run, "Email", "not-an-email");
            assertFalse(saveEnabled(run));

            // a username another account holds: the server refuses, the inline error shows
            edit(run, "Email", "dan@example.org");
            edit(run, "Username", "evie");
            assertTrue(saveEnabled(run));
            run.tap("saveProfileLayout");
            Screen.run(1500);
            // The refused save shows errorSummaryLayout, and the server still holds the previously
            // saved username.
            assertEquals(run.screen(), View.VISIBLE, run.activity.findViewById(R.id.errorSummaryLayout).getVisibility());
            assertEquals("dan_the_man", run.servers.appServer().profile(userId).get("username").getAsString());
        }
    }

    @Test
    public void settingsSwitches() throws Exception {
        try (AppRun run = AppRun.signedIn("dan@example.org", DashboardTest.account(10), DashboardTest::twoDrives)) {
            open(run, "SettingsFragment");
            String userId = run.servers.appServer().userIdForEmail("dan@example.org");
            // The settings screen shows only the first eight characters of the user id.
            assertEquals(run.screen(), userId.substring(0, 8), ((TextView) run.find("aboutUserIdValue")).getText().toString());
            assertEquals("Phone", ((TextView) run.find("aboutDriveDetectorValue")).getText().toString());

            flip(run, "settingsWiFiOnly");
            Screen.run(1500);
            JobScheduler jobs = (JobScheduler) run.activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            boolean unmetered = false;
            // Any pending job that needs an unmetered network passes the check; which job it is
            // isn't checked.
            for (JobInfo job : jobs.getAllPendingJobs()) {
                unmetered |= job.getNetworkType() == JobInfo.NETWORK_TYPE_UNMETERED;
            }
            assertTrue("the sync job waits for Wi-Fi: " + jobs.getAllPendingJobs(), unmetered);

            // the service's notification stays only while it records (the notify-results switch: PushTokenTest)
            com.talvario.drivewell.DriveWellService service = (com.talvario.drivewell.DriveWellService)
                    be.fleetanddrivercare.drivingapp.launcher.Host.service(com.talvario.drivewell.DriveWellService.class.getName()).get();
            NotificationManager notifications = (NotificationManager) run.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(shadowOf(notifications).getNotification(service.getNotificationIdDefault()));
            flip(run, "settingsForegroundService");
            // The default of true in this read means the check passes only if the switch stored
            // false.
            assertFalse(prefs().getBoolean("run_service_foreground", true));
            assertNull(shadowOf(notifications).getNotification(service.getNotificationIdDefault()));

            // miles, and each trip's id, in the trip list
            flip(run, "settingsUnits");
            flip(run, "settingsDiagnostic");
            // Both reads default to false, so each preference must have been stored as true by its
            // switch.
            assertTrue(prefs().getBoolean("show_miles_preference", false) && prefs().getBoolean("show_diagnostics_preference", false));
            open(run, "TripListFragment");
            DashboardTest.until(run, "the trip listed", () -> TripsTest.row(run, "drive-a") != null);
            View trip = TripsTest.row(run, "drive-a");
            // The pattern accepts either a dot or a comma as the decimal separator in 17.6,
            // followed by any duration text.
            assertTrue(TripsTest.text(trip, R.id.driveDistanceForDurationTextView), TripsTest.text(trip, R.id.driveDistanceForDurationTextView).matches("17[.,]6 mi in .+"));
            assertEquals(View.VISIBLE, trip.findViewById(R.id.driveIDTextView).getVisibility());
            assertEquals("Id: drive-a", TripsTest.text(trip, R.id.driveIDTextView));
        }
    }

    @Test
    public void standby() throws Exception {
        try (AppRun run = AppRun.signedIn("dan@example.org", account("Dan", "danny"))) {
            open(run, "SettingsFragment");
            Spinner spinner = (Spinner) run.find("settingsSuspend");
            // The check below expects position 2 to set the standby end time about an hour ahead.
            spinner.setSelection(2);
            Screen.run(2000);
            long end = prefs().getLong("com.talvario.drivewell.PREF_STANDBY_END_TIME", 0);
            // 3600000 ms is one hour, and the 60000 ms tolerance allows one minute either way for
            // the time the test takes.
            assertTrue("standby ends in about an hour", Math.abs(end - System.currentTimeMillis() - 3600000L) < 60000L);
            System.out.println(run.screen());
            assertNotNull(run.screen(), run.find("settingsSuspendTextView"));

            // Position 0 must remove the end-time key entirely, not just set it to zero.
            spinner.setSelection(0);
            Screen.run(2000);
            assertFalse(prefs().contains("com.talvario.drivewell.PREF_STANDBY_END_TIME"));
        }
    }

    @Test
    public void deregister() throws Exception {
        try (AppRun run = AppRun.signedIn("dan@example.org", account("Dan", "danny"))) {
            open(run, "SettingsFragment");
            run.tap("deregisterButton");
            System.out.println(run.screen());
            // The device id is read before confirming, because the screen changes after sign-out.
            String deviceId = ((TextView) run.activity.findViewById(R.id.aboutDeviceIdValue)).getText().toString();
            // This first OK confirms deregistration; the second OK below dismisses the signed-out
            // dialog.
            run.tap("OK");
            Screen.run(2000);
            assertNotNull(run.screen(), run.find("Signed out"));
            run.tap("OK");
            assertNotNull(run.screen(), run.find("login"));
            // Sign-out is checked on both sides: the local user_id is gone, and the server no
            // longer authorizes the device.
            assertFalse(prefs().contains("user_id"));
            assertFalse(run.servers.appServer().isDeviceAuthorized(deviceId));
        }
    }

    @Test
    public void forcedSignOutAndNoNetwork() throws Exception {
        try (AppRun run = AppRun.signedIn("dan@example.org", account("Dan", "danny"))) {
            open(run, "SettingsFragment");
            // With the network off, the deregister tap shows the network error body text, which
            // the next OK dismisses.
            Phone.network(run.activity.getApplication(), "off");
            run.tap("deregisterButton");
            System.out.println(run.screen());
            assertNotNull(run.screen(), run.find(run.activity.getString(R.string.network_error_body)));
            run.tap("OK");
            Phone.network(run.activity.getApplication(), "mobile");

            // the account owner signs this phone out elsewhere: the next call is refused
            String userId = run.servers.appServer().userIdForEmail("dan@example.org");
            // The device id is taken from the app's own settings, so the server revokes exactly
            // this phone before the profile screen makes its next call.
            run.servers.appServer().revokeDevice(run.activity.getServiceLifecycle().getAppSettings().getDeviceID());
            open(run, "ProfileFragment");
            Screen.run(2000);
            System.out.println(run.screen());
            assertFalse(prefs().contains("user_id"));
        }
    }

    @Test
    public void helpAndContact() throws Exception {
        JsonObject taiwan = account("Dan", "danny");
        // tw_scoring marks the account for the Taiwan FAQ materials that the next check relies on.
        taiwan.addProperty("tw_scoring", true);
        try (AppRun run = AppRun.signedIn("dan@example.org", taiwan)) {
            // a Taiwan user's FAQ rows name "_TW" materials the server does not hold: a tap opens nothing
            open(run, "FaqFragment");
            run.tap("About the program");
            assertNull(run.activity.getSupportFragmentManager().findFragmentByTag("FaqItemFragment"));
            open(run, "HelpFragment");
            run.tap("faqButton");
            // Each help button starts a view intent; getNextStartedActivity takes them in order,
            // so each assertion reads the intent its own tap started.
            assertEquals("https://mobile-dev.drive-service.example/faq", shadowOf(run.activity).getNextStartedActivity().getDataString());
            run.tap("contestInfoButton");
            assertEquals("https://mobile-dev.drive-service.example/contests", shadowOf(run.activity).getNextStartedActivity().getDataString());
            run.tap("emailUsButton");
            shadowOf(run.activity).clickMenuItem(R.id.menu_send_message);
            Screen.run(500);
            // Sending with an empty message shows the no-message warning as a toast; the single
            // post counted below shows it sent nothing.
            assertEquals(run.activity.getString(R.string.contactUsByEmailNoMessageWarning), ShadowToast.getTextOfLatestToast());
            run.type("contactUsEmailEditText", "My trips are missing");
            shadowOf(run.activity).clickMenuItem(R.id.menu_send_message);
            // until the reply, the send item shows the sending state, and a second tap sends nothing more
            ContactUsByEmailFragment contact = (ContactUsByEmailFragment) run.activity.getSupportFragmentManager().findFragmentByTag("ContactUsByEmailFragment");
            // The icon is identified by the drawable resource it was created from.
            assertEquals(R.drawable.ic_done_white_24dp, shadowOf(contact.sendMenuItem.getIcon()).getCreatedFromResId());
            shadowOf(run.activity).clickMenuItem(R.id.menu_send_message);
            Screen.run(2000);
            List<JsonObject> posted = run.servers.appServer().posted("email_support");
            // Exactly one post shows that neither the empty send nor the second tap reached the
            // server.
            assertEquals(1, posted.size());
            System.out.println(posted + "\n" + run.screen());
        }
    }

    @Test
    public void deepLinks() throws Exception {
        // A one-element array lets the setup lambda pass the invitation id back out, since a
        // lambda can only capture effectively final locals.
        int[] invite = new int[1];
        try (AppRun run = AppRun.signedIn("dan@example.org", account("Dan", "danny"), (server, dan) -> {
            invite[0] = server.inviteFriend(server.userIdForEmail("ann@example.org"), "dan@example.org");
        })) {
            String shown = deepLink(run, "drivewell://open?view=trips");
            assertTrue(shown, shown.startsWith("TripListFragment\n"));
            // Ann's invitation is accepted, and the leaderboard opens on its friends tab
            shown = deepLink(run, "drivewell://acceptinvite?email=ann@example.org");
            // deepLink adds the leaderboard tab to the tag, so this also checks that startTab is
            // 2.
            assertTrue(shown, shown.startsWith("LeaderboardStateCityFriendsFragment tab 2\n"));
            // Acceptance is polled because it completes on the server after the screen is already
            // shown.
            DashboardTest.until(run, "invitation accepted", () -> "ACCEPTED".equals(run.servers.appServer().inviteState(invite[0])));
            // a value the app does not know leaves the first screen
            shown = deepLink(run, "drivewell://open?view=nowhere");
            assertTrue(shown, shown.startsWith("DashboardFragment\n"));
        }
    }

    /** Opens the app from the link, as a browser would: the tag of the screen it shows (and a leaderboard's tab), then the screen. */
    private static String deepLink(AppRun run, String link) {
        // setClassName targets the main activity directly, so the intent needs no resolution
        // through intent filters.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClassName(RuntimeEnvironment.getApplication(), MainDrawerActivity.class.getName());
        org.robolectric.android.controller.ActivityController<MainDrawerActivity> c = Robolectric.buildActivity(MainDrawerActivity.class, view).setup();
        Screen.run(2500);
        // The fragment in the container is the screen the link opened; an empty container gives
        // the text "null" as its tag.
        android.support.v4.app.Fragment f = c.get().getSupportFragmentManager().findFragmentById(com.talvario.drivewell.ui.abstractdrawerapp.IdIds.container);
        String shown = (f == null ? null : f.getTag()) + (f instanceof LeaderboardTabsFragment ? " tab " + ((LeaderboardTabsFragment) f).startTab : "")
                + "\n" + Screen.describe(c.get());
        // Each link gets its own activity, which is torn down before returning so the next link
        // starts fresh.
        c.pause().stop().destroy();
        return shown;
    }

    private static boolean hit(AppRun run, String type, String key, String value) {
        // Each hit is a map of measurement parameters: t holds the hit type, and key names the
        // parameter whose value is compared.
        for (java.util.Map<String, String> hit : run.servers.analytics().hits()) {
            if (type.equals(hit.get("t")) && value.equals(hit.get(key))) return true;
        }
        return false;
    }

    @Test
    public void analyticsAndCrashReporting() throws Exception {
        try (AppRun run = AppRun.signedIn("dan@example.org", account("Dan", "danny"))) {
            String userId = run.servers.appServer().userIdForEmail("dan@example.org");
            // The crash reporter identifies the user by the same eight-character prefix that the
            // settings screen shows.
            assertEquals(userId.substring(0, 8), com.crashlytics.android.Crashlytics.getInstance().getCore().getUserIdentifier());
            assertNotNull(run.activity.getAnalyticsTracker());

            // the Help screen's view and its FAQ button press reach Google Analytics' collection host
            // with the tracker's next dispatch (every 30 minutes)
            open(run, "HelpFragment");
            run.tap("faqButton");
            String help = run.activity.getString(R.string.analytics_help);
            String faq = run.activity.getString(R.string.analytics_action_help_faq);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(30));
            // await polls for up to 20000 ms until both the screen view and the button event have
            // been recorded.
            SyncTest.await(() -> hit(run, "screenview", "cd", help) && hit(run, "event", "ea", faq), 20000);
        }
    }
}
