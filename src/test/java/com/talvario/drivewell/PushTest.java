/*
 * Sends GCM data messages with Phone.push and inspects the notifications the app posts through the
 * shadow NotificationManager. It checks that a message without text is dropped, that each
 * notification's content intent names its own target in the WARP_TO_FRAGMENT_ACTION extra, and
 * that starting MainDrawerActivity from that intent shows the target fragment. It then pauses the
 * activity and seeds a new scored drive. A NEW_RESULTS push must fetch the drive list on its own,
 * and tapping its notification must show that drive first in the trip list.
 */
package com.talvario.drivewell;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A GCM message reaches GcmPushReceiver, ScreenRouter posts a notification whose tap opens the
 * mapped screen; a new-results push fetches the trips in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void pushesBecomeNotificationsThatOpenTheirScreen() throws Exception {
        try (AppRun run = AppRun.signedIn("push@example.org", DashboardTest.account(10))) {
            Application app = RuntimeEnvironment.getApplication();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

            push(app, "NEW_FRIENDS", "LEADERBOARD", "Bob is now your friend");
            push(app, "SOME_NEWS", "ACHIEVEMENTS", "A new badge");
            // Counted after the two pushes, so the next push must add nothing.
            int before = shadowOf(nm).getAllNotifications().size();
            push(app, "SOME_NEWS", null, null);   // nothing to show: dropped
            assertEquals(before, shadowOf(nm).getAllNotifications().size());
            List<Notification> shown = shadowOf(nm).getAllNotifications();
            Notification friends = null;
            int pushes = 0;
            for (Notification n : shown) {
                String text = String.valueOf(shadowOf(n).getContentText());
                // friends ends up holding the notification whose text is A new badge.
                if (text.equals("A new badge")) friends = n;
                if (text.equals("Bob is now your friend") || text.equals("A new badge")) pushes++;
            }
            // beside the service's own warnings (GPS, Play services)
            assertEquals(2, pushes);
            assertNotNull(friends);
            Intent[] opened = shadowOf(friends.contentIntent).getSavedIntents();
            // The last saved intent is the one a tap would send.
            Intent tap = opened[opened.length - 1];
            assertEquals("BadgesFragment", tap.getStringExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION"));
            // the older friends push keeps its own target: its tap opens the leaderboard
            opened = shadowOf(shown(nm, "Bob is now your friend").contentIntent).getSavedIntents();
            assertEquals("LeaderboardFragment", opened[opened.length - 1].getStringExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION"));
            // setup takes the activity through create, start and resume, as Android does when it
            // starts one from the intent.
            ActivityController<MainDrawerActivity> board = Robolectric.buildActivity(MainDrawerActivity.class, opened[opened.length - 1]).setup();
            be.fleetanddrivercare.drivingapp.launcher.Screen.run(2500);
            assertNotNull(board.get().getSupportFragmentManager().findFragmentByTag("LeaderboardFragment"));
            // The extra activity is torn down so it does not stay alive beside the run's own.
            board.pause().stop().destroy();

            // with the app in the background, a new-results push fetches the trip list by itself
            String userId = run.servers.appServer().userIdForEmail("push@example.org");
            run.servers.appServer().putDrive(userId, DashboardTest.drive("drive-n", 1, 4.2));
            run.servers.appServer().putDriveResult(userId, "drive-n", DashboardTest.result());
            DashboardTest.places();
            run.controller.pause();
            // The count of successful fetches so far is the baseline, so await detects only the
            // fetch this push causes.
            int fetched = run.servers.answered("get_drive_list", 200);
            push(app, "NEW_RESULTS", "TRIP_LIST", "Your trip is scored");
            SyncTest.await(() -> run.servers.answered("get_drive_list", 200) > fetched, 15000);
            // its tap starts the activity, as Android does from the PendingIntent, on the trip list
            opened = shadowOf(shown(nm, "Your trip is scored").contentIntent).getSavedIntents();
            ActivityController<MainDrawerActivity> tapped = Robolectric.buildActivity(MainDrawerActivity.class, opened[opened.length - 1]).setup();
            be.fleetanddrivercare.drivingapp.launcher.Screen.run(2500);
            assertNotNull(tapped.get().getSupportFragmentManager().findFragmentByTag(TripListFragment.TAG));
            SyncTest.await(() -> tapped.get().getTripAdapter().getCount() > 0, 10000);
            // The newly seeded drive must be the first row.
            assertEquals("drive-n", tapped.get().getTripAdapter().getItem(0).driveId);
            tapped.pause().stop().destroy();
        }
    }

    /**
     * Throws instead of returning null, so a missing notification fails with its text named.
     */
    private static Notification shown(NotificationManager nm, String text) {
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (text.equals(String.valueOf(shadowOf(n).getContentText()))) return n;
        }
        throw new AssertionError("no notification " + text);
    }

    /** A GCM data message as the system delivers it: the RECEIVE broadcast to the app's package. */
    static void push(Application app, String collapseKey, String targetView, String text) {
        be.fleetanddrivercare.drivingapp.launcher.Phone.push(app, collapseKey, targetView, text);
        be.fleetanddrivercare.drivingapp.launcher.Screen.run(1500);
    }
}
