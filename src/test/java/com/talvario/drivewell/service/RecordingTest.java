/*
 * Asks for manual drives through the app side and checks what the service keeps. Without a
 * signed-in user, the start leaves the level LOW and no RECORDING_STATE_CHANGE is sent. After
 * sign-in, a start and a stop leave one pending drive with its gz file, an end time and one
 * dataset row.
 */
package com.talvario.drivewell.service;

import android.database.Cursor;

import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.TripSummary;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** START_STOP_CHANGE records a drive for a signed-in user and refuses one without a user (the start and stop themselves: ApiTest). */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @After
    public void tearDown() {
        RunningApp.stop();
    }

    @Test
    public void signedInUserRecordsADriveClosedAndHandedOnButNoUserRecordsNone() throws Exception {
        RunningApp app = RunningApp.start();

        // The request itself returns true even though no drive starts.
        assertTrue(app.appSide().startDriveManually());
        Screen.run(1000);
        assertEquals(RecordingLevel.LOW, app.thread().getRecordingLevel());
        assertTrue(app.sent("action.RECORDING_STATE_CHANGE").isEmpty());

        app.signIn("user-7");
        assertTrue(app.appSide().startDriveManually());
        Screen.run(1000);
        assertTrue(app.appSide().stopDriveManually());
        Screen.run(1000);

        List<TripSummary> drives = ((ServiceBinder) app.manager().getBinder()).getPendingDriveSummaries(0);
        assertEquals(1, drives.size());
        for (TripSummary drive : drives) {
            // Each pending drive has a gz file named by its id in the app's pending directory.
            assertTrue(new File(app.app.getDir("pending", 0), drive.driveId + ".gz").isFile());
            assertTrue(drive.end != null);
            try (Cursor datasets = app.thread().tripManager.getDatabase()
                    .rawQuery("select dataset from datasets where drive_id = ?", new String[]{drive.driveId})) {
                assertEquals(1, datasets.getCount());
            }
        }
    }
}
