package com.talvario.drivewell;

import android.content.Intent;
import android.widget.ImageView;

import be.fleetanddrivercare.drivingapp.R;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BadgesAndTipsTest {

    /**
     * Builds a badge in the shape the server stores it: the handle is the suffix the BADGE_TITLE_,
     * BADGE_SUMMARY_ and BADGE_ACHIEVED_ICON_ materials are keyed by, and the text is what the
     * tests look for on screen.
     */
    private static JsonObject badge(String handle, String text) {
        JsonObject b = new JsonObject();
        b.addProperty("handle", handle);
        b.addProperty("text", text);
        return b;
    }

    /** get_badges fills the grid; after four drives FIRST_TRIP is earned and its dialog can be shared, TEN_TRIPS
     *  is not and shows the grey placeholder. */
    @Test
    public void badgesGridAndDialog() throws Exception {
        try (AppRun run = AppRun.signedIn("dan@example.org", new JsonObject(), (server, dan) -> {
            // Seeds four drives for this user, with ids drive-1 to drive-4, before sign-in.
            for (int i = 1; i <= 4; i++) server.putDrive(dan, DashboardTest.drive("drive-" + i, 10 * i, 4.0));
            server.putBadge(dan, badge("FIRST_TRIP", "First trip"));
            server.putBadge(dan, badge("TEN_TRIPS", "Ten trips"));
            JsonObject title = new JsonObject();
            title.addProperty("text", "Ten trips");
            server.putMaterial("BADGE_TITLE_TEN_TRIPS", title);
            JsonObject summary = new JsonObject();
            summary.addProperty("text", "Drive ten trips.");
            server.putMaterial("BADGE_SUMMARY_TEN_TRIPS", summary);
            JsonObject icon = new JsonObject();
            // Only TEN_TRIPS gets an icon URL here, yet the dialog below must still show the local
            // placeholder drawable, because that badge is not earned.
            icon.addProperty("url", "https://mobile-dev.drive-service.example/images/badge_ten_trips.png");
            server.putMaterial("BADGE_ACHIEVED_ICON_TEN_TRIPS", icon);
            // FIFTY_TRIPS materials are stored now, so they are already in place when the badge
            // itself is added near the end.
            for (String material : new String[] {"TITLE", "SUMMARY", "ACHIEVED_ICON"}) {
                JsonObject text = new JsonObject();
                text.addProperty("text", "Fifty trips");
                server.putMaterial("BADGE_" + material + "_FIFTY_TRIPS", text);
            }
        })) {
            // Lets the dashboard load before anything is asserted; run.screen() is passed as the
            // failure message of each assertion.
            be.fleetanddrivercare.drivingapp.launcher.Screen.run(3000);
            // the dashboard pops up the badge earned last
            assertNotNull(run.screen(), run.find("First trip"));
            // Dismisses the popup so it does not cover the screens opened next.
            run.tap("close_button");
            run.activity.showFragment("BadgesFragment");
            Screen.run(2000);
            assertNotNull(run.screen(), run.find("First trip"));
            assertNotNull(run.screen(), run.find("Ten trips"));

            run.tap("Ten trips");
            assertNotNull(run.screen(), run.find("Drive ten trips."));
            // A locked badge's dialog has no share button, so the lookup must return null.
            assertNull(run.screen(), run.find("share_button"));
            ImageView image = (ImageView) run.find("dialog_badge_image");
            // getCreatedFromResId ties the image to the placeholder resource, so a downloaded icon
            // would fail this check.
            assertEquals(R.drawable.achievement_no_data, shadowOf(image.getDrawable()).getCreatedFromResId());
            run.tap("close_button");

            run.tap("First trip");
            run.tap("share_button");
            // Sharing goes through a chooser, and the real ACTION_SEND intent rides in its
            // EXTRA_INTENT.
            Intent chooser = shadowOf(run.activity).getNextStartedActivity();
            assertEquals(run.screen(), Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());

            // a badge the server adds later shows when the screen comes back
            run.servers.appServer().putBadge(run.servers.appServer().userIdForEmail("dan@example.org"), badge("FIFTY_TRIPS", "Fifty trips"));
            // Lets 20 s of scheduled time pass, then pauses and resumes the activity to stand for
            // leaving the screen and coming back.
            Screen.run(20000);
            run.controller.pause().resume();
            Screen.run(3000);
            // The popup is closed only when present, so the grid check below holds whether or not
            // the new badge pops up on resume.
            if (run.find("close_button") != null) run.tap("close_button"); // the earned badge's popup, when it is up
            assertNotNull(run.screen(), run.find("Fifty trips"));
        }
    }

    /** get_tips feeds the pager and its circle indicator. */
    @Test
    public void tipsPager() throws Exception {
        try (AppRun run = AppRun.signedIn("dan@example.org", new JsonObject())) {
            run.activity.showFragment(TipsViewPagerFragment.TAG);
            Screen.run(2000);
            assertNotNull(run.screen(), run.find("Leave a three-second gap to the car ahead."));
            assertNotNull(run.screen(), run.find("Keep the phone out of reach while driving."));
            assertNotNull(run.screen(), run.find("indicator"));
            // the braking tip's page carries the braking top title
            android.view.View page = (android.view.View) run.find("Leave a three-second gap to the car ahead.").getParent().getParent();
            assertNotNull(run.screen(), Screen.find(page, "Braking"));
        }
    }

    /** With no tips on the server the pager shows the "no tips" page. */
    @Test
    public void noTips() throws Exception {
        // clearTips empties the server's default tips before sign-in, so get_tips returns none.
        try (AppRun run = AppRun.signedIn("dan@example.org", new JsonObject(), (server, dan) -> server.clearTips())) {
            run.activity.showFragment(TipsViewPagerFragment.TAG);
            Screen.run(2000);
            // The empty-state text is read from the app's string resource, so the check follows
            // the app's own wording.
            assertNotNull(run.screen(), run.find(run.activity.getString(R.string.body_no_tips)));
            assertNull(run.screen(), run.find("Leave a three-second gap to the car ahead."));
        }
    }
}
