/*
 * Logs in by PIN through the real login screens, reading the PIN from the server's outbox, then
 * works the location-permission screen that follows for a user who has not granted it. One test
 * opens the explanation, refuses, and checks that the app lands on the dashboard and does not ask
 * again after a resume. The other leaves the app before answering and checks the service's warning
 * notification. It then grants the permission and checks that the warning is withdrawn and the
 * dashboard shows.
 */
package com.talvario.drivewell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import be.fleetanddrivercare.drivingapp.launcher.Host;
import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest {

    /** PIN login through the app's screens, by a user who has not yet granted the location permission. */
    static void pinLogin(AppRun run, String email) {
        run.tap("login");
        run.type("loginEmailEditText", email);
        run.tap("loginRequestPinText");
        // The PIN exists in the outbox only after the request tap, so that tap must come first.
        run.type("loginPinEditText", run.servers.outbox().lastPinFor(email));
        run.tap("loginAuthPinText");
    }

    @Test
    public void refusalReturnsToDashboardAndIsAskedOnce() throws Exception {
        try (AppRun run = AppRun.start()) {
            pinLogin(run, "bob@example.org");
            run.tap("gps_permission_why");
            assertNotNull(run.screen(), run.find("Location permission"));
            // Back closes the explanation and returns to the permission screen, where continue is
            // still offered.
            Screen.back(run.activity);
            run.tap("gps_permission_continue");
            assertTrue(Host.answerPermissionRequest(run.activity, false));
            Screen.run(1500);
            assertNotNull(run.screen(), Screen.find(run.activity.getWindow().getDecorView(), "dashScoreLayout"));
            // A pause and resume must not bring the permission screen back after a refusal.
            run.controller.pause().resume();
            Screen.run(1500);
            assertNull(run.screen(), Screen.find(run.activity.getWindow().getDecorView(), "gps_permission_continue"));
        }
    }

    @Test
    public void grantTellsTheService() throws Exception {
        try (AppRun run = AppRun.start()) {
            pinLogin(run, "ann@example.org");
            // the user leaves the app before answering: the service warns that it lacks the permission
            run.controller.pause().stop().restart().resume();
            Screen.run(1500);
            android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            // The notification with id 19038 is looked up again after the grant, where it must be
            // gone.
            assertNotNull(shadowOf(nm).getNotification(19038));
            // once granted, the service hears of it and takes the warning back
            run.tap("gps_permission_continue");
            assertTrue(Host.answerPermissionRequest(run.activity, true));
            Screen.run(1500);
            assertNotNull(run.screen(), Screen.find(run.activity.getWindow().getDecorView(), "dashScoreLayout"));
            assertNull(shadowOf(nm).getNotification(19038));
        }
    }
}
