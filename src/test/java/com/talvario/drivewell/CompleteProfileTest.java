/*
 * Checks the profile step that follows registration. The app shows the complete-profile screen
 * with the drawer locked shut, a first name prefilled, and Back leaves it in place. A too-short
 * name keeps the save button disabled. Saving a valid name stores it on the server and moves on to
 * the location-permission screen.
 */
package com.talvario.drivewell;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.fleetanddrivercare.drivingapp.R;
import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CompleteProfileTest {
    @Test
    public void incompleteProfileAsksForTheNameAndSavesIt() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.tap("register");
            RegisterTest.register(run, "alice@example.org", "DW-2026-0001");
            assertTrue(run.screen(), StartUpTest.shown(run.activity) instanceof CompleteProfileFragment);
            DrawerLayout drawer = (DrawerLayout) run.activity.findViewById(R.id.drawer_layout);
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
            // prefilled from the email's local part
            assertEquals("alice", ((EditText) run.find("registerFirstNameEditText")).getText().toString());
            // Back must not leave this step, so the same fragment is expected again afterwards.
            Screen.back(run.activity);
            Screen.run(300);
            assertTrue(run.screen(), StartUpTest.shown(run.activity) instanceof CompleteProfileFragment);
            run.type("registerFirstNameEditText", "Al");
            // A two-letter name leaves the button disabled, while the four-letter name typed next
            // can be saved.
            assertFalse(run.find("register_button").isEnabled());
            run.type("registerFirstNameEditText", "Alix");
            run.tap("register_button");
            // The saved name is read back from the server's profile for the newly registered user.
            String userId = run.servers.appServer().userIdForEmail("alice@example.org");
            assertEquals("Alix", run.servers.appServer().profile(userId).get("first_name").getAsString());
            // then the dashboard's location-permission screen
            assertNotNull(run.screen(), run.find("gps_permission_continue"));
        }
    }
}
