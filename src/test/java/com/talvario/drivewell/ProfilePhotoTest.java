/*
 * Opens the profile screen of a signed-in user and runs the photo flow, with Host supplying
 * permission answers and gallery results. It covers a refused storage permission, an unreadable
 * pick, a sample picture that is picked, cropped and stored, its deletion, and a pick returned as
 * a file URI. next skips permission intents to reach the next real started activity. pick hands
 * bytes to the waiting chooser. crop checks that CropImage is on top, taps OK and checks that the
 * main activity is back. The stored photo is decoded with ImageIO to check its size.
 */
package com.talvario.drivewell;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.talvario.drivewell.cropimage.CropImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

import be.fleetanddrivercare.drivingapp.launcher.Host;
import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile photo is picked, cropped and uploaded, and deleted after confirmation. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {

    /** The next activity started for a result, past the system's permission dialogs (Host answers those). */
    private static ShadowActivity.IntentForResult next(AppRun run) {
        // Each call takes intents off the activity's queue, dropping permission requests; it stops
        // at the first other intent, or null when none is left.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(run.activity).getNextStartedActivityForResult();
        } while (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction()));
        return started;
    }

    /** The gallery's answer to the chooser, through the launcher's photo step. */
    private static void pick(AppRun run, byte[] picture) {
        // The message carries the screen dump, so a failed pick shows what was displayed.
        assertTrue("the chooser waits for a picture\n" + run.screen(), Host.pickPhoto(run.activity, picture));
        Screen.run(1500);
    }

    /** The crop screen as the launcher shows it; the user takes the proposed square, and its result goes back. */
    private static void crop(AppRun run) {
        StringBuilder started = new StringBuilder();
        // started collects Host's report of started activities and serves as the message if the
        // top activity is wrong.
        Host.startedActivities(run.controller, started);
        Activity crop = Host.top(run.controller);
        assertEquals(started.toString(), CropImage.class, crop.getClass());
        assertTrue(Screen.tap(crop, "OK"));
        Host.startedActivities(run.controller, started);
        // Finding the main activity on top again shows the crop result went back to it.
        assertEquals(run.activity, Host.top(run.controller));
    }

    @Test
    public void pickCropUploadAndDelete() throws Exception {
        JsonObject account = new JsonObject();
        account.addProperty("first_name", "Dan");
        try (AppRun run = AppRun.signedIn("dan@example.org", account)) {
            String userId = run.servers.appServer().userIdForEmail("dan@example.org");
            run.activity.showFragment("ProfileFragment");
            Screen.run(2000);

            // the storage permission refused: its toast, nothing picked
            run.tap("registerProfilePhotoImageView");
            assertTrue(Host.answerPermissionRequest(run.activity, false));
            Screen.run(300);
            assertEquals("Storage permission is needed to choose a photo.", ShadowToast.getTextOfLatestToast());
            // Null here means nothing but the permission request was started.
            assertNull(next(run));

            // granted: the chooser of gallery or camera
            run.tap("registerProfilePhotoImageView");
            assertTrue(Host.answerPermissionRequest(run.activity, true));
            Screen.run(300);
            StringBuilder started = new StringBuilder();
            Host.startedActivities(run.controller, started);
            assertTrue(started.toString(), started.toString().contains("[started] chooser"));

            // a gallery entry that cannot be read: its toast, no crop
            pick(run, null);
            assertEquals("The photo could not be read.", ShadowToast.getTextOfLatestToast());
            assertNull(next(run));

            // the 1200x900 sample picture from the gallery: cropped, scaled to 500 px and stored by the server
            run.tap("registerProfilePhotoImageView");
            // The sample path is resolved against the test's working directory.
            pick(run, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/device/sample-photo.png")));
            crop(run);
            Screen.run(1500);
            byte[] stored = run.servers.appServer().photo(userId);
            assertNotNull(run.screen(), stored);
            java.awt.image.BufferedImage photo = javax.imageio.ImageIO.read(new ByteArrayInputStream(stored));
            // The square proposed on a 1200x900 picture is at most 900 wide, and scaling it to 500
            // gives 500 on both sides.
            assertEquals(500, photo.getWidth());
            assertEquals(500, photo.getHeight());
            assertNotNull(run.screen(), run.find("Delete photo"));

            // delete, after confirmation: the server forgets it
            run.tap("Delete photo");
            // Delete is the confirmation button; the photo stays until it is tapped.
            run.tap("Delete");
            Screen.run(1500);
            assertNull(run.servers.appServer().photo(userId));
            assertNotNull(run.screen(), run.find("Change photo"));

            // a picture that the gallery gives as a file URI: cropped and stored as well
            java.io.File copy = java.io.File.createTempFile("sample-photo", ".png");
            java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/device/sample-photo.png"), copy.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            run.tap("registerProfilePhotoImageView");
            Screen.run(300);
            ShadowActivity.IntentForResult chooser;
            // next already skips permission requests, and this loop also skips any other intent
            // until the chooser.
            do {
                chooser = next(run);
            } while (chooser != null && !android.content.Intent.ACTION_CHOOSER.equals(chooser.intent.getAction()));
            assertNotNull(run.screen(), chooser);
            // The file URI is returned directly as the chooser's result, without Host.pickPhoto.
            shadowOf(run.activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                    new android.content.Intent().setData(android.net.Uri.fromFile(copy)));
            Screen.run(1500);
            crop(run);
            Screen.run(1500);
            assertNotNull(run.screen(), run.servers.appServer().photo(userId));
        }
    }
}
