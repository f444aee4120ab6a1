package com.talvario.drivewell.service;

import android.content.Intent;
import android.database.Cursor;

import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.TripSummary;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import be.fleetanddrivercare.drivingapp.launcher.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 37: START_STOP_CHANGE records drives for a signed-in user and refuses one without a user. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @After
    public void tearDown() {
        RunningApp.stop();
    }

    @Test
    public void signedInUserRecordsTwoDrivesEachClosedAndHandedOnButNoUserRecordsNone() throws Exception {
        RunningApp app = RunningApp.start();

        assertTrue(app.appSide().startDriveManually());
        Screen.run(1000);
        assertEquals(RecordingLevel.LOW, app.thread().getRecordingLevel());
        assertTrue(app.sent("action.RECORDING_STATE_CHANGE").isEmpty());

        app.signIn("user-7");
        for (int drive = 0; drive < 2; drive++) {
            assertTrue(app.appSide().startDriveManually());
            Screen.run(1000);
            assertEquals(RecordingLevel.HIGH, app.appSide().getRecordingLevel());
            assertTrue(app.appSide().stopDriveManually());
            Screen.run(1000);
            assertEquals(RecordingLevel.LOW, app.appSide().getRecordingLevel());
        }

        List<RecordingLevel> levels = new ArrayList<>();
        for (Intent intent : app.sent("action.RECORDING_STATE_CHANGE")) {
            levels.add((RecordingLevel) intent.getParcelableExtra("extra.RECORDING_STATE_CHANGE_DATA"));
        }
        assertEquals(java.util.Arrays.asList(RecordingLevel.HIGH, RecordingLevel.LOW, RecordingLevel.HIGH, RecordingLevel.LOW), levels);
        List<TripSummary> drives = ((ServiceBinder) app.manager().getBinder()).getPendingDriveSummaries(0);
        assertEquals(2, drives.size());
        for (TripSummary drive : drives) {
            assertTrue(new File(app.app.getDir("pending", 0), drive.driveId + ".gz").isFile());
            assertTrue(drive.end != null);
            try (Cursor datasets = app.thread().tripManager.getDatabase()
                    .rawQuery("select dataset from datasets where drive_id = ?", new String[]{drive.driveId})) {
                assertEquals(1, datasets.getCount());
            }
        }
    }
}
