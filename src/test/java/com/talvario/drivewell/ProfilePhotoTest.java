package com.talvario.drivewell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.talvario.drivewell.cropimage.CropImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import be.fleetanddrivercare.drivingapp.launcher.Host;
import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the profile photo is picked, cropped and uploaded, and deleted after confirmation. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {

    /** A picture as the gallery holds it: a PNG of the given size. */
    private static byte[] picture(int width, int height) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.ORANGE);
        g.fillRect(0, 0, width / 2, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The activity the app started for a result, handed back with the given result as the system would. */
    private static ShadowActivity.IntentForResult started(AppRun run) {
        ShadowActivity.IntentForResult started = next(run);
        assertNotNull("an activity was started for a result\n" + run.screen(), started);
        return started;
    }

    /** The next activity started for a result, past the system's permission dialogs (Host answers those). */
    private static ShadowActivity.IntentForResult next(AppRun run) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(run.activity).getNextStartedActivityForResult();
        } while (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction()));
        return started;
    }

    private static void answer(AppRun run, ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        shadowOf(run.activity).receiveResult(started.intent, resultCode, data);
        Screen.run(1500);
    }

    /** The gallery's answer: the picked picture's content address. */
    private static Intent picked(Uri uri) {
        return new Intent().setData(uri);
    }

    /** The crop screen as the system starts it from the app's intent; the user takes the proposed square. */
    private static void crop(AppRun run) {
        ShadowActivity.IntentForResult started = started(run);
        assertEquals(CropImage.class.getName(), started.intent.getComponent().getClassName());
        CropImage crop = Robolectric.buildActivity(CropImage.class, started.intent).setup().get();
        if (!crop.isFinishing()) {
            assertTrue(Screen.tap(crop, "OK"));
        }
        assertTrue(crop.isFinishing());
        answer(run, started, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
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
            assertNull(next(run));

            // granted: the chooser of gallery or camera
            run.tap("registerProfilePhotoImageView");
            assertTrue(Host.answerPermissionRequest(run.activity, true));
            Screen.run(300);
            ShadowActivity.IntentForResult chooser = started(run);
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

            // a gallery entry that cannot be read: its toast, no crop
            Uri unreadable = Uri.parse("content://media/external/images/media/404");
            answer(run, chooser, Activity.RESULT_OK, picked(unreadable));
            assertEquals("The photo could not be read.", ShadowToast.getTextOfLatestToast());
            assertNull(next(run));

            // a 1200x900 picture from the gallery: cropped, scaled to 500 px and stored by the server
            run.tap("registerProfilePhotoImageView");
            chooser = started(run);
            Uri uri = Uri.parse("content://media/external/images/media/7");
            shadowOf(run.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture(1200, 900)));
            answer(run, chooser, Activity.RESULT_OK, picked(uri));
            crop(run);
            Screen.run(1500);
            byte[] stored = run.servers.appServer().photo(userId);
            assertNotNull(run.screen(), stored);
            java.awt.image.BufferedImage photo = javax.imageio.ImageIO.read(new ByteArrayInputStream(stored));
            assertEquals(500, photo.getWidth());
            assertEquals(500, photo.getHeight());
            assertNotNull(run.screen(), run.find("Delete photo"));

            // delete, after confirmation: the server forgets it
            run.tap("Delete photo");
            run.tap("Delete");
            Screen.run(1500);
            assertNull(run.servers.appServer().photo(userId));
            assertNotNull(run.screen(), run.find("Change photo"));
        }
    }
}
