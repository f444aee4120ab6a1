package com.talvario.drivewell;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import be.fleetanddrivercare.drivingapp.R;
import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.server.AppServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

    private static JsonObject user(String rank, String name, String score, Float km, boolean you) {
        JsonObject u = new JsonObject();
        u.addProperty("rank", rank);
        u.addProperty("name", name);
        u.addProperty("score", score);
        if (km != null) u.addProperty("distance", km);
        u.addProperty("is_you", you);
        return u;
    }

    private static JsonObject category(String label, String title, boolean inviteFriends, JsonObject rank, JsonObject... top) {
        JsonObject c = new JsonObject();
        c.addProperty("nav_label", label);
        c.addProperty("title", title);
        c.addProperty("description", "<p>" + title + "</p>");
        c.addProperty("display_state_column", false);
        c.addProperty("display_invite_friends", inviteFriends);
        if (rank != null) c.add("user_rank", rank);
        JsonArray users = new JsonArray();
        for (JsonObject u : top) users.add(u);
        c.add("top_users", users);
        return c;
    }

    private static void open(AppRun run, String tag) {
        run.activity.showFragment(tag);
        Screen.run(3000);
    }

    private static JsonArray categories() {
        JsonArray categories = new JsonArray();
        categories.add(category("State", "Best in the state", false, user("12", "Dan", "81.4", 10f, true),
                user("1", "Eve", "99.95", 420f, false), user("2", "Finn", "97.2", 0f, false)));
        categories.add(category("City", "Best in the city", false, user("3", "Dan", "81.4", 10f, true),
                user("1", "Gus", "90.1", 100f, false)));
        categories.add(category("Friends", "Your friends", true, null, user("1", "Dan", "81.4", null, true)));
        return categories;
    }

    /** Type 1 of the build: state, city and friends tabs from get_evq_leaderboard. */
    @Test
    public void stateCityFriendsTabs() throws Exception {
        try (AppRun run = AppRun.signedIn("dan@example.org", new JsonObject(), (server, dan) -> server.putEvqCategories(dan, categories()))) {
            AppServerStandIn server = run.servers.appServer();
            String dan = server.userIdForEmail("dan@example.org");
            // offline, the board the app pulled at sign-in comes from its cache
            ConnectivityManager cm = (ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo online = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
            open(run, "LeaderboardFragment");
            assertTrue(run.screen(), run.activity.getSupportFragmentManager().findFragmentByTag("LeaderboardFragment") instanceof LeaderboardFragment2);
            assertNotNull(run.screen(), run.find("Best in the state"));
            assertNotNull(run.screen(), run.find("Eve"));
            // 99.95 shows capped at 100; 420 km as miles; the user's own rank row
            assertNotNull(run.screen(), run.find("100"));
            View rankRow = run.find("leaderboardUserRank");
            assertNotNull(run.screen(), rankRow);
            assertEquals("12", ((TextView) rankRow.findViewById(R.id.leaderboardItemRank)).getText().toString());
            assertNull(run.find("leaderboardAddFriends"));

            run.tap("Friends");
            assertNotNull(run.screen(), run.find("Your friends"));
            assertNotNull(run.screen(), run.find("leaderboardAddFriends"));
            assertNull(run.find("leaderboardUserRank"));
            run.tap("leaderboardAddFriends");
            assertNotNull(run.screen(), run.find("mail_button"));

            // a board of two categories is refused with a toast
            shadowOf(cm).setActiveNetworkInfo(online);
            JsonArray two = categories();
            two.remove(2);
            two.get(0).getAsJsonObject().addProperty("title", "Changed");
            server.putEvqCategories(dan, two);
            Screen.run(21000); // the app pulls the same board at most every 20 s
            ShadowToast.reset();
            open(run, "DashboardFragment");
            open(run, "LeaderboardFragment");
            assertEquals(run.servers.requestLog().toString(), "Leaderboard has wrong number of categories", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Type 0 (the other build): the friends leaderboard with the median from get_friend_leaderboard, through its own fragment. */
    @Test
    public void friendsAndMedian() throws Exception {
        try (AppRun run = AppRun.signedIn("dan@example.org", new JsonObject())) {
            AppServerStandIn server = run.servers.appServer();
            String dan = server.userIdForEmail("dan@example.org");
            server.makeFriends(dan, server.userIdForEmail("ann@example.org"));
            server.makeFriends(dan, server.userIdForEmail("bob@example.org"));
            run.activity.commitFragment("LeaderboardFragment", LeaderboardFragment.newInstance());
            Screen.run(3000);
            TextView ann = (TextView) run.find("Ann Lee");
            assertNotNull(run.screen(), ann);
            assertNotNull(run.screen(), run.find("Bob Maes"));
            // one row, the median, is bold; a score at or above it has the theme colour
            int bold = 0;
            for (String name : new String[] {"Ann Lee", "Bob Maes", "dan@example.org"}) {
                android.graphics.Typeface face = ((TextView) run.find(name)).getTypeface();
                if (face != null && face.getStyle() == android.graphics.Typeface.BOLD) bold++;
            }
            assertEquals(1, bold);
            assertEquals(run.activity.getResources().getColor(R.color.apptheme_color), ann.getCurrentTextColor());
        }
    }
}
