package com.talvario.drivewell;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void pinLoginLeadsToDashboard() throws Exception {
        try (AppRun run = AppRun.signedIn("dan@example.org", new JsonObject())) {
            assertNotNull(run.screen(), run.find("dashScoreLayout"));
        }
    }
}
