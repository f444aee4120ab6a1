/*
 * Drives the leaderboard screens of a signed-in app in Robolectric against a scripted app server.
 * It seeds accounts through driver, each with one scored drive, and opens boards through open. The
 * first test reads the tabbed board offline and checks the province rows, a score capped at 100
 * and the user's rank, then the city and friends tabs. The second commits the friends board
 * directly, checks the median styling online, then checks the order of cached rows offline. Each
 * test switches the network back to mobile before the run closes.
 */
package com.talvario.drivewell;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.fleetanddrivercare.drivingapp.R;
import be.fleetanddrivercare.drivingapp.launcher.Phone;
import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.server.AppServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    /**
     * Shows the fragment by tag and lets Screen.run advance 3000, so loading and layout finish
     * before the caller looks for views.
     */
    private static void open(AppRun run, String tag) {
        run.activity.showFragment(tag);
        Screen.run(3000);
    }

    /** An account of the province (and city) with one drive of the score. */
    static void driver(AppServerStandIn server, String name, String province, String city, double score) {
        JsonObject a = new JsonObject();
        a.addProperty("email", name.toLowerCase() + "@example.org");
        a.addProperty("first_name", name);
        a.addProperty("province", province);
        // With a null city the account has only a province, so it can appear on a province tab but
        // on no city tab.
        if (city != null) a.addProperty("city", city);
        // The drive's own score is overwritten on the next line, so the ranking depends only on
        // the score argument.
        JsonObject d = DashboardTest.drive(name + "-drive", 5, 4.0);
        d.addProperty("score", score);
        // The id returned by createAccount owns the drive, which ties the score to the new
        // account.
        server.putDrive(server.createAccount(a), d);
    }

    /** Type 1 of the build: state, city and friends tabs from get_evq_leaderboard, ranked by the drives' scores. */
    @Test
    public void stateCityFriendsTabs() throws Exception {
        // Dan is in Antwerpen and Mechelen, Eve and Finn share only his province, and Gus shares
        // only his city, so each tab shows a different set of rows.
        JsonObject account = new JsonObject();
        account.addProperty("first_name", "Dan");
        account.addProperty("province", "Antwerpen");
        account.addProperty("city", "Mechelen");
        try (AppRun run = AppRun.signedIn("dan@example.org", account, (server, dan) -> {
            // Dan's own drive scores 81.4, below Eve's 99.95 and Finn's 97.2.
            JsonObject d = DashboardTest.drive("dan-drive", 5, 3.5);
            d.addProperty("score", 81.4);
            server.putDrive(dan, d);
            driver(server, "Eve", "Antwerpen", null, 99.95);
            driver(server, "Finn", "Antwerpen", null, 97.2);
            driver(server, "Gus", "Limburg", "Mechelen", 90.1);
        })) {
            // offline, the board the app pulled at sign-in comes from its cache
            Phone.network(run.activity.getApplication(), "off");
            open(run, "LeaderboardFragment");
            // In this build the tag LeaderboardFragment resolves to the tabbed
            // LeaderboardTabsFragment.
            assertTrue(run.screen(), run.activity.getSupportFragmentManager().findFragmentByTag("LeaderboardFragment") instanceof LeaderboardTabsFragment);
            assertEquals("Antwerpen", String.valueOf(((TextView) run.find("leaderboardTitle")).getText()));
            assertNotNull(run.screen(), run.find("Eve"));
            // Gus is in Limburg, so the Antwerpen tab must leave him out.
            assertNull(run.screen(), run.find("Gus"));
            // 99.95 shows capped at 100; the user's own rank row
            assertNotNull(run.screen(), run.find("100"));
            View rankRow = run.find("leaderboardUserRank");
            assertNotNull(run.screen(), rankRow);
            // Rank 3 follows from the order Eve 99.95, Finn 97.2, Dan 81.4.
            assertEquals("3", ((TextView) rankRow.findViewById(R.id.leaderboardItemRank)).getText().toString());
            assertNull(run.find("leaderboardAddFriends"));

            // On the Mechelen tab only Gus (90.1) and Dan (81.4) share the city, so Dan's rank
            // becomes 2.
            run.tap("Mechelen");
            assertNotNull(run.screen(), run.find("Gus"));
            assertEquals("2", ((TextView) run.find("leaderboardUserRank").findViewById(R.id.leaderboardItemRank)).getText().toString());

            // no friends yet: the friends tab offers to invite them
            run.tap("Friends");
            assertNotNull(run.screen(), run.find("leaderboardAddFriends"));
            // With no friends there is no rank row either.
            assertNull(run.find("leaderboardUserRank"));
            run.tap("leaderboardAddFriends");
            // The invite action leads to a screen that has a mail_button.
            assertNotNull(run.screen(), run.find("mail_button"));
            // online again: Google Analytics keeps the connectivity it was told beyond this run, in this JVM
            Phone.network(run.activity.getApplication(), "mobile");
            // Letting the UI run after the network comes back gives the app time to take in the
            // change before the run closes.
            Screen.run(500);
        }
    }

    /** Type 0 (the other build): the friends leaderboard with the median from get_friend_leaderboard, through its own fragment. */
    @Test
    public void friendsAndMedian() throws Exception {
        // The run signs in without seeding, and friendships are added afterwards, so the board
        // sees them only once the fragment below is committed.
        try (AppRun run = AppRun.signedIn("dan@example.org", new JsonObject())) {
            AppServerStandIn server = run.servers.appServer();
            String dan = server.userIdForEmail("dan@example.org");
            // Friendships are made between server user ids, each looked up from an email.
            server.makeFriends(dan, server.userIdForEmail("ann@example.org"));
            server.makeFriends(dan, server.userIdForEmail("bob@example.org"));
            driver(server, "Anna", "Vlaams-Brabant", null, 84.6);
            server.makeFriends(dan, server.userIdForEmail("anna@example.org"));
            // Committing newInstance directly gives the friends-only LeaderboardFragment instead
            // of the tab container.
            run.activity.commitFragment("LeaderboardFragment", LeaderboardFragment.newInstance());
            Screen.run(3000);
            TextView ann = (TextView) run.find("Ann Lee");
            assertNotNull(run.screen(), ann);
            assertNotNull(run.screen(), run.find("Bob Maes"));
            // one row, the median, is bold; a score at or above it has the theme colour
            int bold = 0;
            // The user's own row is found by email because the signed-in account was given no
            // first name.
            for (String name : new String[] {"Ann Lee", "Bob Maes", "dan@example.org"}) {
                android.graphics.Typeface face = ((TextView) run.find(name)).getTypeface();
                // getTypeface can be null for default styling, so a null face counts as not bold.
                if (face != null && face.getStyle() == android.graphics.Typeface.BOLD) bold++;
            }
            assertEquals(1, bold);
            // Ann's row takes the theme colour, so her score is at or above the median.
            assertEquals(run.activity.getResources().getColor(R.color.apptheme_color), ann.getCurrentTextColor());

            // offline, the rows come from the app's table: Anna (84.6) above Ann (84.0), though less than 1 apart
            Phone.network(run.activity.getApplication(), "off");
            // A fresh instance committed while offline forces the rows to be loaded again, now
            // from the app's table.
            run.activity.commitFragment("LeaderboardFragment", LeaderboardFragment.newInstance());
            Screen.run(3000);
            LeaderboardFragment board = (LeaderboardFragment) run.activity.getSupportFragmentManager().findFragmentByTag("LeaderboardFragment");
            assertEquals(run.screen(), "Anna", board.adapter.getItem(0).name);
            assertEquals("Ann Lee", board.adapter.getItem(1).name);
            Phone.network(run.activity.getApplication(), "mobile");
            Screen.run(500);
        }
    }
}
