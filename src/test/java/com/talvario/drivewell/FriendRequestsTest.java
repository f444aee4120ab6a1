/*
 * Checks that received friend requests pop up on the dashboard and that Accept and Ignore are
 * recorded by the server. The first invite is placed before sign-in, so it is already waiting when
 * the app first pulls its data. The second is placed while the user is signed in, and the
 * dashboard is shown again so it picks that invite up.
 */
package com.talvario.drivewell;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.server.AppServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestsTest {

    /** The dashboard pops up a received request; Accept and Ignore each change what the server holds. */
    @Test
    public void acceptAndIgnore() throws Exception {
        // A lambda cannot assign a local variable, so the array carries the first invite id out of
        // the setup callback.
        int[] ids = new int[2];
        try (AppRun run = AppRun.signedIn("dan@example.org", new JsonObject(), (server, dan) -> {
            ids[0] = server.inviteFriend(server.userIdForEmail("ann@example.org"), "dan@example.org");
        })) {
            AppServerStandIn server = run.servers.appServer();
            String dan = server.userIdForEmail("dan@example.org");
            String ann = server.userIdForEmail("ann@example.org");
            assertNotNull(run.screen(), run.find("Ann Lee wants to be your friend."));
            run.tap("Accept");
            assertEquals("ACCEPTED", server.inviteState(ids[0]));
            assertTrue(server.friends(dan).contains(ann));

            ids[1] = server.inviteFriend(server.userIdForEmail("bob@example.org"), "dan@example.org");
            run.activity.showFragment("DashboardFragment");
            Screen.run(2000);
            assertNotNull(run.screen(), run.find("Bob Maes wants to be your friend."));
            run.tap("Ignore");
            assertEquals("IGNORED", server.inviteState(ids[1]));
            // After Ignore the friend list still holds only the friend accepted earlier.
            assertEquals(1, server.friends(dan).size());
        }
    }
}
