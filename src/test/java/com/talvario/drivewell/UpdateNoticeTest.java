/*
 * Checks the update notice from start to finish. The test sets the store version on the app server
 * and controls whether the daily check is due by rewriting the last-check time in default shared
 * preferences. It then pauses and resumes the activity and looks for a notification titled "Update
 * available". The three steps share one AppRun, so their order matters: the same-day step expects
 * no check only because the step before it has just run one.
 */
package com.talvario.drivewell;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Once a day, on resume, the app reads its store page and posts a notice when the store has a newer version. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {

    /**
     * Walks every notification posted to the shadow NotificationManager and returns the first with
     * this exact title. It returns null when there is none, which is what the negative steps
     * assert.
     */
    private static Notification notice(AppRun run) {
        NotificationManager nm = (NotificationManager) run.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ("Update available".contentEquals(shadowOf(n).getContentTitle())) {
                return n;
            }
        }
        return null;
    }

    /** The user comes back to the app the next day (the last check lies a day back) or the same day. */
    private static void resume(AppRun run, boolean nextDay) {
        if (nextDay) {
            Context app = RuntimeEnvironment.getApplication();
            // Moves the stored last check back by 86,400,001 ms, which is one millisecond more
            // than 24 hours, so the check is just past due. Without this write the resume counts
            // as the same day and no check runs.
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putLong(app.getString(com.talvario.drivewell.model.R.string.last_update_check),
                            System.currentTimeMillis() - 86400001L).commit();
        }
        // Pausing and then resuming fires the on-resume check. The three seconds of Screen.run let
        // the store request and the notification finish before the caller asserts.
        run.controller.pause().resume();
        Screen.run(3000);
    }

    @Test
    public void newerStoreVersionPostsTheNotice() throws Exception {
        try (AppRun run = AppRun.start()) {
            String pkg = run.activity.getPackageName();
            // the store holds the installed version (1.0): no notice
            run.servers.appServer().setStoreVersion(pkg, "1.0");
            resume(run, true);
            assertNull(notice(run));

            // a newer one on the same day: no check yet
            run.servers.appServer().setStoreVersion(pkg, "9.1");
            resume(run, false);
            assertNull(notice(run));

            // the next day: the notice names it and opens the store listing
            resume(run, true);
            Notification n = notice(run);
            assertNotNull(n);
            // The content text must end with ": 9.1", the store's version. The assertion message
            // repeats the actual text so a failure shows what was posted.
            assertTrue(String.valueOf(shadowOf(n).getContentText()), shadowOf(n).getContentText().toString().endsWith(": 9.1"));
            // Reads the intent saved inside the notification's PendingIntent, which must open the
            // market details URI for this package.
            Intent market = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals("market://details?id=" + pkg, market.getDataString());
        }
    }
}
