package com.talvario.drivewell;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvario.drivewell.adapters.TripAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.fleetanddrivercare.drivingapp.R;
import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.server.AppServerStandIn;

import static com.talvario.drivewell.DashboardTest.account;
import static com.talvario.drivewell.DashboardTest.drive;
import static com.talvario.drivewell.DashboardTest.places;
import static com.talvario.drivewell.DashboardTest.shows;
import static com.talvario.drivewell.DashboardTest.twoDrives;
import static com.talvario.drivewell.DashboardTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trip list of the server's trips, and trip labels. */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {

    /**
     * Returns the row view for a drive id, or null when the adapter holds no such drive.
     */
    static View row(AppRun run, String driveId) {
        ListView list = (ListView) run.activity.findViewById(R.id.tripList);
        TripAdapter adapter = run.activity.getTripAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (driveId.equals(adapter.getItem(i).driveId)) {
                // Selecting the position scrolls the row into view, and 200 ms of run time lets
                // the list lay it out.
                list.setSelection(i);
                Screen.run(200);
                // Child views exist only for visible rows, so the index is relative to the first
                // visible one: position 5 with position 3 first visible is child 2.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    static String text(View row, int id) {
        // String.valueOf turns a null text into "null" rather than throwing.
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    /** Picks a mode in the open mode picker. */
    static void pick(AppRun run, int position) {
        // Of all dialogs shown so far, the last one still showing that holds a trans_mode_grid is
        // used.
        GridView grid = null;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.trans_mode_grid) != null) grid = (GridView) d.findViewById(R.id.trans_mode_grid);
        }
        // On failure the message carries the current screen dump from run.screen().
        assertTrue("mode picker\n" + run.screen(), grid != null);
        // The grid position picks the mode; in these tests position 1 ends up as PASSENGER and
        // position 2 as TRAIN on the server.
        grid.performItemClick(grid.getChildAt(position), position, position);
        Screen.run(1500);
    }

    @Test
    public void listShowsServerTripsAndLabelsThem() throws Exception {
        places();
        try (AppRun run = AppRun.signedIn("eve@example.org", account(10), (server, uid) -> {
            twoDrives(server, uid);
            JsonObject c = drive("drive-c", 50, 2.0);
            server.putDrive(uid, c);
            // Seeds the labeling tutorial text; the list's label hint is then expected to be
            // visible.
            server.putMaterial("TRIP_LABELING_TUTORIAL_DESCRIPTION", JsonParser.parseString("{text:'Tap a label to correct it.'}").getAsJsonObject());
        })) {
            AppServerStandIn server = run.servers.appServer();
            String uid = server.userIdForEmail("eve@example.org");
            TripAdapter adapter = run.activity.getTripAdapter();

            until(run, "dashboard", () -> shows(run, "DashboardFragment"));
            run.activity.showFragment("TripListFragment");
            until(run, "trip list", () -> shows(run, "TripListFragment"));
            // twoDrives plus drive-c make the three server trips.
            until(run, "the three server trips", () -> adapter.getCount() == 3);
            // row is called twice each round, first only to guard against a null row before its
            // text is read.
            until(run, "places named", () -> row(run, "drive-a") != null
                    && "From Brussels To Vlaams-Brabant".equals(text(row(run, "drive-a"), R.id.driveLocationTextView)));
            View b = row(run, "drive-b");
            // Accepts either decimal separator, so 28.4 km or 28,4 km matches whichever the locale
            // prints.
            assertTrue(text(b, R.id.driveDistanceForDurationTextView), text(b, R.id.driveDistanceForDurationTextView).matches("28[.,]4 km in .+"));
            assertEquals(View.VISIBLE, run.activity.findViewById(R.id.tripListLabelHint).getVisibility());

            // the label chip of a completed trip: the label is stored and sent to the server
            row(run, "drive-b").findViewById(R.id.driveLabelLayout).performClick();
            Screen.run(500);
            // Position 1 in the picker; the server label and the row's text must both read as
            // passenger.
            pick(run, 1);
            until(run, "label on the server", () -> server.labels(uid).containsKey("drive-b"));
            assertTrue(server.labels(uid).get("drive-b").toString(), server.labels(uid).get("drive-b").toString().contains("PASSENGER"));
            assertEquals("Passenger", text(row(run, "drive-b"), R.id.driveLabelTextView));

            // bulk edit: an empty selection only closes the action mode
            TripListFragment list = (TripListFragment) run.activity.getSupportFragmentManager().findFragmentByTag("TripListFragment");
            shadowOf(run.activity).clickMenuItem(R.id.menu_bulk_edit);
            Screen.run(500);
            // editing is the fragment's bulk-edit flag; while it is set, each selectable row shows
            // its left checkbox area.
            assertTrue(list.editing);
            assertEquals(View.VISIBLE, row(run, "drive-a").findViewById(R.id.driveLeftLayout).getVisibility());
            // Pressing the "Select trips" action with nothing ticked must close the action mode
            // without opening a picker.
            assertTrue(run.screen(), Screen.action(run.activity, "Select trips"));
            Screen.run(500);
            assertFalse(list.editing);

            // two trips ticked get one label
            shadowOf(run.activity).clickMenuItem(R.id.menu_bulk_edit);
            Screen.run(500);
            // Ticks drive-a and drive-c only; drive-b keeps its earlier passenger label.
            row(run, "drive-a").findViewById(R.id.tripIsSelectedCheckBox).performClick();
            row(run, "drive-c").findViewById(R.id.tripIsSelectedCheckBox).performClick();
            assertTrue(run.screen(), Screen.action(run.activity, "Select trips"));
            Screen.run(500);
            // Position 2 applies to both ticked trips; the server must then hold TRAIN for
            // drive-c.
            pick(run, 2);
            until(run, "bulk labels on the server", () -> server.labels(uid).containsKey("drive-a") && server.labels(uid).containsKey("drive-c"));
            assertTrue(server.labels(uid).get("drive-c").toString().contains("TRAIN"));
            assertFalse(list.editing);
        }
    }

    /** The drive the service records: its label asks first and tells the service; it and a tag-only trip can't be bulk-selected. */
    @Test
    public void recordingTripAsksBeforeItsLabelAndIsLeftOutOfBulkEdit() throws Exception {
        try (AppRun run = AppRun.signedIn("hal@example.org", account(10), (server, uid) -> {
            JsonObject tagOnly = drive("drive-t", 30, 0);
            // Marked tag_only so it can be shown to be left out of bulk edit.
            tagOnly.addProperty("tag_only", true);
            server.putDrive(uid, tagOnly);
        })) {
            android.app.Application app = run.activity.getApplication();
            android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
            until(run, "dashboard", () -> shows(run, "DashboardFragment"));
            // startDriveManually must return true; the recording trip is then expected as item 0
            // of the list.
            assertTrue(run.activity.getServiceLifecycle().getTelematicsManager().startDriveManually());
            // GPS fixes as the drive goes on (the drive's row takes one at most every 10 s): the first places it in the list
            Runnable fix = () -> {
                // Each run simulates a fix at 50.85, 4.35 moving at 12 m/s.
                android.location.Location l = LiveTrackingTest.fix(50.85, 4.35);
                l.setSpeed(12f);
                shadowOf(lm).simulateLocation(l);
            };
            run.activity.showFragment("TripListFragment");
            TripAdapter adapter = run.activity.getTripAdapter();
            // Every poll feeds another fix, because the row takes at most one every 10 s and the
            // first fix places it; the recording trip must be item 0.
            until(run, "the recording trip and the tag-only one", () -> { fix.run(); return adapter.getCount() == 2
                    && adapter.getItem(0).tripState == com.talvario.drivewell.api.TripState.RECORDING; });
            String recording = adapter.getItem(0).driveId;

            // bulk edit: neither can be ticked
            shadowOf(run.activity).clickMenuItem(R.id.menu_bulk_edit);
            Screen.run(500);
            // INVISIBLE rather than VISIBLE hides the checkbox area for both the recording and the
            // tag-only trip.
            assertEquals(View.INVISIBLE, row(run, recording).findViewById(R.id.driveLeftLayout).getVisibility());
            assertEquals(View.INVISIBLE, row(run, "drive-t").findViewById(R.id.driveLeftLayout).getVisibility());
            ((TripListFragment) run.activity.getSupportFragmentManager().findFragmentByTag("TripListFragment")).actionMode.finish();
            // Finishing the action mode directly leaves bulk edit before the label chip is used.
            Screen.run(500);

            // its label chip asks first, then the pick goes to the service, which duty-cycles the GPS off
            fix.run();
            // GPS listeners must be registered before labelling, so the later empty check shows
            // that the label removed them.
            assertFalse(shadowOf(lm).getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).isEmpty());
            row(run, recording).findViewById(R.id.driveLabelLayout).performClick();
            Screen.run(500);
            // Labelling the recording drive first shows a confirmation titled from
            // selectTransporationModeRecordingDriveTitle, which is answered OK.
            assertTrue(run.screen(), DashboardTest.answer(run.activity.getString(R.string.selectTransporationModeRecordingDriveTitle), "OK"));
            pick(run, 1);
            String told = null;
            // Scans every broadcast so far; the last CURRENT_DRIVE_LABELED wins, and its label
            // extra must be PASSENGER for picker position 1.
            for (android.content.Intent i : shadowOf(app).getBroadcastIntents().toArray(new android.content.Intent[0])) {
                if (i.getAction().endsWith("action.CURRENT_DRIVE_LABELED")) told = i.getStringExtra("extra.CURRENT_DRIVE_LABEL");
            }
            assertEquals("PASSENGER", told);
            assertTrue(shadowOf(lm).getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).isEmpty());
            // The row's status title must switch to the recording-stopped string once the label
            // has been applied.
            until(run, "recording stopped by the label", () -> run.activity.getString(R.string.recording_stopped_title)
                    .equals(text(row(run, recording), R.id.titleStatusTextview)));
        }
    }

    @Test
    public void noTripsShowsNoDrives() throws Exception {
        try (AppRun run = AppRun.signedIn("fay@example.org", account(10), (server, uid) -> { })) {
            until(run, "dashboard", () -> shows(run, "DashboardFragment"));
            run.activity.showFragment("TripListFragment");
            // With no trips the no-drives layout appears, and the screen must show "No trips yet".
            until(run, "no drives", () -> run.find("tripListNoDrivesFoundLayout") != null);
            assertTrue(run.find("No trips yet") != null);
        }
    }
}
