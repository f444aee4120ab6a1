package com.talvario.drivewell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registrationWithTermsLeadsToDashboard() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.tap("register");
            // An address without a top-level domain disables the button even with a full code; the
            // next pair is the reverse.
            run.type("registerEmailEditText", "carl@example");
            run.type("registerPasscodeEditText", "DW-2026-0002");
            assertFalse(run.find("register_button").isEnabled());
            run.type("registerEmailEditText", "carl@example.org");
            run.type("registerPasscodeEditText", "DW-");
            assertFalse(run.find("register_button").isEnabled());
            register(run, "carl@example.org", "DW-2026-0002");
            String userId = run.servers.appServer().userIdForEmail("carl@example.org");
            assertNotNull(userId);
            assertEquals(userId, run.activity.getServiceLifecycle().getConfiguration().getUserID());
            // The profile is kept as JSON under this preference key, so the new address must
            // appear in it.
            assertTrue(run.activity.getServiceLifecycle().getPreferences()
                    .getString("com.talvario.drivewell.PROFILE_JSON", "").contains("carl@example.org"));
            // the dashboard, which first asks the registrant for a name
            assertTrue(run.screen(), StartUpTest.shown(run.activity) instanceof CompleteProfileFragment);
        }
    }

    /** On the register screen: registers with the email and code, and accepts the terms. */
    static void register(AppRun run, String email, String code) {
        run.type("registerEmailEditText", email);
        run.type("registerPasscodeEditText", code);
        run.tap("Continue");
        // Continue on the terms screen stays disabled until the checkbox is ticked.
        assertFalse(run.screen(), run.find("termsContinueButton").isEnabled());
        run.tap("agreeOnTermsCheckBox");
        run.tap("termsContinueButton");
    }

    @Test
    public void serverErrorsShowInline() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.tap("register");
            run.type("registerEmailEditText", "ann@example.org");
            run.type("registerPasscodeEditText", "DW-2026-0001");
            run.tap("Continue");
            assertNotNull(run.screen(), run.find("This email address is already registered."));
            run.type("registerEmailEditText", "dora@example.org");
            run.type("registerPasscodeEditText", "XX-0000");
            run.tap("Continue");
            assertNotNull(run.screen(), run.find("The registration code is not valid."));
            // With the servers closed every attempt fails, and the app shows its network error
            // string instead of a field message.
            run.servers.close();
            run.type("registerPasscodeEditText", "DW-2026-0001");
            run.tap("Continue");
            // the app tries twice, 3 s apart
            be.fleetanddrivercare.drivingapp.launcher.Screen.run(5000);
            assertNotNull(run.screen(), run.find(run.activity.getString(be.fleetanddrivercare.drivingapp.R.string.network_error_body)));
        }
    }
}
