/*
 * Signs in an account whose server data the lambda prepares, waits until five content calls have
 * each been answered with 200, and then checks the stored social message and the target-view
 * dialog. It then follows the profile through three cases: a 503 that leaves the trial expiry in
 * place, a repeat visit within 20 s that makes no new call, and a visit after 20 s that turns the
 * account into a client with no expiry. Simulated time moves only through Screen.run,
 * DashboardTest.until and SyncTest.await. cheers() reads the app's SQLite files directly, so no
 * app code can hide what was stored.
 */
package com.talvario.drivewell;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import be.fleetanddrivercare.drivingapp.R;
import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.server.AppServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in refreshes the account's content through the RemoteTaskScheduler (messages stored,
 * target views shown); the profile sets the customer mode, a 503 leaves it, and the same call within
 * 20 s is not made again.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRefreshTest {
    @Test
    public void contentIsRefreshedAndTheProfileSetsTheCustomerMode() throws Exception {
        // The lambda gets the AppServerStandIn and the new account's uid, and puts the trial mode,
        // expiry, friendship, message and target view on the server.
        try (AppRun run = AppRun.signedIn("kim@example.org", new JsonObject(), (server, uid) -> {
            server.setCustomerMode(uid, "TRIAL_USER");
            // The expiry is an hour short of two DAY periods from now, and the profile later
            // reports it as 2 days until expiration.
            server.setExpiration(uid, System.currentTimeMillis() + 2 * TrialTest.DAY - 3600_000);
            // The friendship is set up before the message, so the cheer arrives from a friend;
            // cheers() should later count exactly one row.
            server.makeFriends(uid, server.userIdForEmail("ann@example.org"));
            server.sendSocialMessage(server.userIdForEmail("ann@example.org"), uid, "CHEER");
            server.putTargetViewContent("TARGET_VIEW_SPRING", "<p>Spring offer</p>");
        })) {
            AppServerStandIn server = run.servers.appServer();
            String uid = server.userIdForEmail("kim@example.org");
            String[] content = {"get_user_summary", "get_marketing_materials",
                    "get_target_view_contents", "get_unread_messages", "get_vehicles"};
            // The test passes only once every one of the five calls has at least one 200 answer;
            // until polls for up to 60 steps of 500 ms, which is 30 s of simulated time.
            DashboardTest.until(run, "content fetched",
                    () -> java.util.Arrays.stream(content).allMatch(call -> run.servers.answered(call, 200) > 0));
            assertEquals(1, cheers());
            // Showing the fragment by the target view's handle raises a dialog whose WebView is
            // loaded with the seeded HTML.
            run.activity.showFragment("TARGET_VIEW_SPRING");
            Screen.run(1000);
            android.app.Dialog shown = ShadowDialog.getLatestDialog();
            WebView offer = (WebView) shown.findViewById(R.id.dialogWebView);
            assertTrue(shadowOf(offer).getLastLoadDataWithBaseURL().data.contains("Spring offer"));
            // The dialog is closed so that it is not the latest dialog later and does not cover
            // the Profile screen.
            shown.findViewById(R.id.dialogCloseButton).performClick();

            // the account becomes a client's; get_profile answers 503: still a trial
            server.setCustomerMode(uid, "CLIENT_USER");
            // From here get_profile answers 503, even though the server already holds CLIENT_USER.
            server.setUnavailable("get_profile", true);
            run.activity.showFragment("ProfileFragment");
            SyncTest.await(() -> run.servers.answered("get_profile", 503) > 0, 15000);
            Screen.run(1000);
            // Exactly one 503 after the extra second shows that the failed call is not retried at
            // once.
            assertEquals(1, run.servers.answered("get_profile", 503));
            // The failed call changed nothing: the expiry set at sign-in still counts as 2 days.
            assertEquals(2, run.activity.getServiceLifecycle().getProfileManager().getDaysUntilExpiration());
            // the server back, the Profile screen again within 20 s of the last call: not asked again
            server.setUnavailable("get_profile", false);
            // The current 200 count is the baseline; any new profile call would raise it.
            int answered = run.servers.answered("get_profile", 200);
            Screen.back(run.activity);
            run.activity.showFragment("ProfileFragment");
            Screen.run(2000);
            // An unchanged count after 2 s shows that the second visit, within 20 s of the last
            // call, was throttled.
            assertEquals(answered, run.servers.answered("get_profile", 200));
            // after 20 s: a client has no expiry
            Screen.back(run.activity);
            // 20 s pass while the Profile screen is closed, so the next visit is allowed to call
            // again.
            Screen.run(20000);
            run.activity.showFragment("ProfileFragment");
            SyncTest.await(() -> run.servers.answered("get_profile", 200) > answered, 10000);
            Screen.run(1000);
            // A client account has no expiry, which getDaysUntilExpiration reports as
            // Integer.MAX_VALUE.
            assertEquals(Integer.MAX_VALUE, run.activity.getServiceLifecycle().getProfileManager().getDaysUntilExpiration());
        }
    }

    /** Cheers stored in the app's social_messages table. */
    static int cheers() {
        // The table's database name is not fixed here, so every database the application lists is
        // tried in turn.
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (String name : app.databaseList()) {
            // Both the read-only database and the cursor are closed by try-with-resources,
            // whichever way the block ends.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("select count(*) from social_messages", null)) {
                // count(*) always yields one row, so moveToFirst positions the cursor on the
                // count.
                c.moveToFirst();
                return c.getInt(0);
            } catch (android.database.sqlite.SQLiteException noMessagesTable) {
                // another of the app's databases
            }
        }
        // -1 means that no database has a social_messages table, which is distinct from a table
        // with zero rows.
        return -1;
    }
}
