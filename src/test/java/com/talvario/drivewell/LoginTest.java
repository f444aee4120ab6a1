package com.talvario.drivewell;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void pinLoginLeadsToDashboard() throws Exception {
        try (AppRun run = AppRun.signedIn("dan@example.org", new JsonObject())) {
            assertNotNull(run.screen(), run.find("dashScoreLayout"));
            String userId = run.servers.appServer().userIdForEmail("dan@example.org");
            assertEquals(userId, run.activity.getServiceLifecycle().getConfiguration().getUserID());
            // the post-login fetches
            String calls = String.join("\n", run.servers.requestLog());
            for (String call : new String[]{"/mobile/v3/get_badges", "/mobile/v3/get_tips", "/mobile/v3/get_drive_list"}) {
                assertTrue(call + "\n" + calls, calls.contains(call));
            }
        }
    }

    @Test
    public void mistakesShowInline() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.tap("login");
            // Without a top-level domain the address is expected to keep the request button
            // disabled.
            run.type("loginEmailEditText", "bob@example");
            assertFalse(run.find("loginRequestPinLayout").isEnabled());
            run.type("loginEmailEditText", "nobody@example.org");
            run.tap("loginRequestPinText");
            assertNotNull(run.screen(), run.find("No account was found for this email address."));
            run.type("loginEmailEditText", "bob@example.org");
            run.tap("loginRequestPinText");
            run.type("loginPinEditText", "123");
            assertFalse(run.find("loginAuthPinLayout").isEnabled());
            String pin = run.servers.outbox().lastPinFor("bob@example.org");
            // Choosing 1111 only when the mailed PIN is 0000 always gives a wrong PIN.
            run.type("loginPinEditText", pin.equals("0000") ? "1111" : "0000");
            run.tap("loginAuthPinText");
            assertNotNull(run.screen(), run.find("The code is not correct. Please check it and try again."));
            // a PIN that has expired by the time it is typed
            run.servers.appServer().setPinValidMillis(0);
            Screen.back(run.activity);
            Screen.run(500);
            run.tap("loginRequestPinText");
            run.type("loginPinEditText", run.servers.outbox().lastPinFor("bob@example.org"));
            run.tap("loginAuthPinText");
            assertNotNull(run.screen(), run.find("The code has expired. Please request a new one."));
        }
    }
}
