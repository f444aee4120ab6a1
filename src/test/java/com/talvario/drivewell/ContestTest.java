/*
 * Turns on competition mode and seeds a ticket count and the contest material, then reads the
 * dashboard's three ticket-digit views once the counter stops. It drops the count to zero on the
 * server and checks that the dashboard shows 0 after a pause and resume. The first-visit popup is
 * dismissed after each settle, so it does not hide the quadrant. Last, tapping the Tickets
 * quadrant must open a WebView with the contest text.
 */
package com.talvario.drivewell;

import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContestTest {

    /** With competition mode in the summary the dashboard counts the user's tickets; the quadrant opens the contest content. */
    @Test
    public void ticketsAndContest() throws Exception {
        try (AppRun run = AppRun.signedIn("dan@example.org", new JsonObject(), (server, dan) -> {
            // Competition mode is what makes the dashboard show the Tickets quadrant.
            server.setCompetitionMode(true);
            JsonObject summary = new JsonObject();
            // 42 tickets split into digits: ones 2, tens 4, hundreds 0.
            summary.addProperty("tickets", 42);
            server.putUserSummary(dan, summary);
            JsonObject contest = new JsonObject();
            contest.addProperty("text", "<p>Drive well this month and win a prize.</p>");
            server.putMaterial("DRIVE_WELL_AND_WIN", contest);
        })) {
            be.fleetanddrivercare.drivingapp.launcher.Screen.run(3000);
            // the user closes the dashboard's first-visit popup when it is up
            android.app.Dialog popup = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // getLatestDialog returns null when no popup was raised, so dismissal is conditional.
            if (popup != null) popup.dismiss();
            be.fleetanddrivercare.drivingapp.launcher.Screen.run(7000); // the counter runs up to the count
            assertNotNull(run.screen(), run.find("Tickets"));
            assertEquals(run.screen(), "2", ((TextView) run.find("tickets1")).getText().toString());
            assertEquals(run.screen(), "4", ((TextView) run.find("tickets10")).getText().toString());
            assertEquals(run.screen(), "0", ((TextView) run.find("tickets100")).getText().toString());

            // the tickets drop to none: back on the dashboard later, the counter shows 0
            JsonObject none = new JsonObject();
            none.addProperty("tickets", 0);
            // The new summary is stored under the uid looked up by email, the same account the
            // lambda seeded.
            run.servers.appServer().putUserSummary(run.servers.appServer().userIdForEmail("dan@example.org"), none);
            be.fleetanddrivercare.drivingapp.launcher.Screen.run(20000);
            // The pause and resume come after 20 simulated seconds, and the summary is read again
            // when the dashboard resumes.
            run.controller.pause().resume();
            be.fleetanddrivercare.drivingapp.launcher.Screen.run(3000);
            // The popup is checked again because resuming may raise it once more.
            popup = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (popup != null) popup.dismiss();
            assertEquals(run.screen(), "0", ((TextView) run.find("tickets1")).getText().toString());
            assertEquals(run.screen(), "0", ((TextView) run.find("tickets10")).getText().toString());

            run.tap("Tickets");
            // Tapping Tickets shows the DRIVE_WELL_AND_WIN material in this WebView.
            WebView contest = (WebView) run.find("contestInfoWebView");
            assertNotNull(run.screen(), contest);
            assertTrue(shadowOf(contest).getLastLoadDataWithBaseURL().data.contains("win a prize"));
        }
    }
}
