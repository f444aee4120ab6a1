/*
 * Starts the app with its service and checks the handshake and the foreground notification. The
 * service is ready and has sent SERVICE_READY once. The app has announced that it is in front, and
 * the level it read back is LOW. A 30-minute standby then changes the notification text and sets
 * an end time.
 */
package com.talvario.drivewell.service;

import android.content.Intent;

import com.talvario.drivewell.api.RecordingLevel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.fleetanddrivercare.drivingapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app starts and binds DriveWellService, which becomes ready, answers the app and keeps its notification in step. */
@RunWith(RobolectricTestRunner.class)
public class ServiceHostTest {
    @After
    public void tearDown() {
        RunningApp.stop();
    }

    @Test
    public void appStartsTheServiceWhichReportsReadyAndFollowsItsState() {
        RunningApp app = RunningApp.start();

        assertTrue(app.manager().isReady());
        assertEquals(1, app.sent("action.SERVICE_READY").size());
        assertFalse(app.sent("action.APP_FOREGROUND").isEmpty());
        // The first APP_FOREGROUND says the app is in front.
        assertTrue(app.sent("action.APP_FOREGROUND").get(0).getBooleanExtra("extra.APP_FOREGROUND", false));
        // the app heard SERVICE_READY and asked the binder for the level
        assertEquals(RecordingLevel.LOW, app.appSide().getRecordingLevel());
        assertEquals(app.app.getString(R.string.service_notification_waiting_for_trip), app.foregroundText());

        app.broadcast(new Intent(app.qualified("action.ACTION_STANDBY_MODE")).putExtra("extra.EXTRA_STANDBY_MODE_MINUTES", 30));

        assertEquals(app.app.getString(R.string.service_notification_standby), app.foregroundText());
        long end = ((ServiceBinder) app.manager().getBinder()).getStandbyEndTime();
        // 1800000 ms is 30 minutes, allowing a minute either way.
        assertTrue("standby ends in about 30 minutes", Math.abs(end - System.currentTimeMillis() - 1800000L) < 60000L);
    }
}
