/*
 * Drives the manual record fragment by tapping its start/stop button, then checks the service's
 * recording level and the button's label. With the service ready, two taps start and then end a
 * drive. When the app is launched without waiting for the service, a tap sends no
 * START_STOP_CHANGE and the label stays on start.
 */
package com.talvario.drivewell.service;

import android.widget.Button;

import com.talvario.drivewell.api.RecordingLevel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.fleetanddrivercare.drivingapp.R;
import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The manual record screen starts and stops a drive through the bound service. */
@RunWith(RobolectricTestRunner.class)
public class ManualRecordTest {
    @After
    public void tearDown() {
        RunningApp.stop();
    }

    @Test
    public void buttonStartsAndStopsADrive() {
        RunningApp app = RunningApp.start().signIn("user-3");
        app.activity.showFragment("ManualRecordFragment");
        Screen.run(500);
        app.cancelDialog();

        assertTrue(Screen.tap(app.activity, "startStopButton"));
        Screen.run(1000);
        assertEquals(RecordingLevel.HIGH, app.thread().getRecordingLevel());
        // The label switches to the stop text once the drive is recording.
        assertEquals(app.app.getString(R.string.manualRecordStop), button(app).getText().toString());

        assertTrue(Screen.tap(app.activity, "startStopButton"));
        Screen.run(1000);
        assertEquals(RecordingLevel.LOW, app.thread().getRecordingLevel());
        assertEquals(app.app.getString(R.string.manualRecordStart), button(app).getText().toString());
    }

    @Test
    public void serviceNotReadyYetStartsNothing() {
        // launch is used instead of start, so the service is not ready when the button is tapped.
        RunningApp app = RunningApp.launch();
        app.activity.showFragment("ManualRecordFragment");
        app.cancelDialog();

        assertTrue(Screen.tap(app.activity, "startStopButton"));
        // Runs what the tap queued on the main looper before checking that nothing was sent.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(app.sent("action.START_STOP_CHANGE").isEmpty());
        assertEquals(app.app.getString(R.string.manualRecordStart), button(app).getText().toString());
    }

    private static Button button(RunningApp app) {
        // Looked up by name from the decor view each time, so the label read is the one currently
        // shown.
        return (Button) Screen.find(app.activity.getWindow().getDecorView(), "startStopButton");
    }
}
