package com.talvario.drivewell;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {

    /** ContactDialog: an invalid email shows the error row; a valid one is sent to invite_friends and the success dialog follows; a failed send shows the error dialog. */
    @Test
    public void inviteByEmail() throws Exception {
        try (AppRun run = AppRun.signedIn("dan@example.org", new JsonObject())) {
            run.activity.showFragment("InviteFriendsFragment");
            Screen.run(1000);
            // No Facebook invite is offered on this screen.
            assertNull(run.screen(), run.find("facebook_button"));
            run.tap("mail_button");
            run.type("customEmailEditText", "eve.example.org");
            run.tap("send_email_button");
            assertNotNull(run.screen(), run.find("errorLayout"));
            // Counted after the invalid attempt and before the valid send, so the check below sees
            // only the mail this send causes, whatever else (such as the sign-in PIN) the outbox
            // already holds.
            int mails = run.servers.outbox().mails().size();

            run.type("customEmailEditText", "eve@example.org");
            run.tap("send_email_button");
            assertNotNull(run.screen(), run.find("eve@example.org has been invited."));
            // the server sent one invitation, to that address only
            assertEquals(mails + 1, run.servers.outbox().mails().size());
            assertEquals(1, run.servers.outbox().mailsTo("eve@example.org").size());
            run.tap("OK");

            // with the server gone the invitation fails and says so
            run.tap("mail_button");
            run.type("customEmailEditText", "finn@example.org");
            // Closed after the dialog is open and the address typed, so that only the send itself
            // meets the missing server.
            run.servers.close();
            run.tap("send_email_button");
            // Gives the failing request time to give up before the error dialog is looked for.
            Screen.run(2000);
            assertNotNull(run.screen(), run.find("finn@example.org could not be invited. Please try again later."));
        }
    }
}
