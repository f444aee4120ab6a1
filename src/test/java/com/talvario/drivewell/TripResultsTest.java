/*
 * Checks how the app keeps each drive's results file in step with its ETag. The trips table's hash
 * column holds the ETag or MISSING, the files are stored gzipped under the results directory, and
 * a NEW_RESULTS push sent while the activity is stopped starts the refresh. With S3 credentials
 * rejected, the push changes nothing. With valid ones, a changed ETag replaces the file, an
 * unchanged one leaves the file alone, and a drive without a result is marked MISSING. The last
 * part shows that a transportation label refused with 503 goes up together with the next label.
 * The static helpers read the app's SQLite databases and result files directly.
 */
package com.talvario.drivewell;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;
import com.talvario.drivewell.model.TripManager;
import com.talvario.drivewell.model.types.UserTransportationMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.GZIPInputStream;

import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.server.AppServerStandIn;

import static com.talvario.drivewell.SyncTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Result files follow their S3 ETags (a NEW_RESULTS push in the background: S3 refusing changes
 * nothing; then a changed ETag is fetched, an unchanged one not, a drive without a file is MISSING), and a
 * label that set_drive_labels refused stays dirty until the next one goes up.
 */
@RunWith(RobolectricTestRunner.class)
public class TripResultsTest {
    @Test
    public void resultsFollowTheirETagsAndRefusedLabelsStayPending() throws Exception {
        try (AppRun run = AppRun.signedIn("tia@example.org", DashboardTest.account(10), DashboardTest::twoDrives)) {
            Application app = RuntimeEnvironment.getApplication();
            AppServerStandIn server = run.servers.appServer();
            String uid = server.userIdForEmail("tia@example.org");
            // Both seeded drives must have a stored ETag before the push, so later comparisons
            // start from a synced state.
            await(() -> hash(app, "drive-a", null) != null && hash(app, "drive-b", null) != null, 30000);
            String etagB = hash(app, "drive-b", null);
            // drive-a's file identity from BasicFileAttributes; an equal key afterwards is taken
            // to mean its file was not replaced.
            Object fileA = fileKey(app, "drive-a");

            // in the background, a NEW_RESULTS push: drive-b re-scored (a new ETag), drive-c without a result file;
            // S3 refuses the credentials given: nothing changes
            run.controller.pause().stop();
            JsonObject rescored = DashboardTest.result();
            rescored.addProperty("note", "rescored");
            // putDriveResult returns the new ETag, which drive-b's hash column must reach once the
            // result is fetched.
            String changed = server.putDriveResult(uid, "drive-b", rescored);
            JsonObject driveC = DashboardTest.drive("drive-c", 0, 4.0);
            // The offset -01:30:00 is what the later zone check reads back as a raw offset of -90
            // × 60000 = -5,400,000 ms.
            driveC.addProperty("utc_offset", "-01:30:00");
            server.putDrive(uid, driveC);
            // Credentials that expired a minute ago, so S3 refuses the fetch during this pass.
            server.setAwsTokenValidMillis(-60000);
            PushTest.push(app, "NEW_RESULTS", null, null);
            // the push's wake lock is held until the pass ends
            await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 30000);
            assertEquals(etagB, hash(app, "drive-b", null));
            // Passing "none" as the absent value separates the cases: a missing row would return
            // "none", so null means drive-c's row is stored with no hash yet.
            assertNull(hash(app, "drive-c", "none"));

            // valid credentials, the next push: the changed ETag is fetched, the unchanged one not, drive-c is MISSING
            server.setAwsTokenValidMillis(3600000);
            PushTest.push(app, "NEW_RESULTS", null, null);
            // Waits for drive-b's hash to equal the ETag returned by putDriveResult and for
            // drive-c's to read MISSING.
            await(() -> changed.equals(hash(app, "drive-b", null)) && "MISSING".equals(hash(app, "drive-c", null)), 30000);
            assertTrue(resultText(app, "drive-b").contains("rescored"));
            // The same fileKey before and after means drive-a's file was not replaced.
            assertEquals("an unchanged ETag is not fetched again", fileA, fileKey(app, "drive-a"));
            // drive-c's zone, given as an offset, is kept 1 h 30 behind UTC
            assertEquals(-90 * 60000, java.util.TimeZone.getTimeZone(column(app, "drive-c", "tz", null)).getRawOffset());
            // Brings the activity back so the label part runs with the UI resumed.
            run.controller.start().resume();

            // set_drive_labels answers 503: the label stays dirty and goes up with the next one
            TripManager trips = run.activity.getServiceLifecycle().getStorage();
            // Labels go through TripManager; while set_drive_labels answers 503, drive-a's label
            // must not reach the server.
            server.setUnavailable("set_drive_labels", true);
            trips.setUserTransportationMode("drive-a", UserTransportationMode.BUS);
            Screen.run(3000);
            assertFalse(server.labels(uid).containsKey("drive-a"));
            server.setUnavailable("set_drive_labels", false);
            trips.setUserTransportationMode("drive-b", UserTransportationMode.PASSENGER);
            // Setting drive-b after the outage must also carry the still-pending drive-a label, so
            // both keys appear on the server.
            await(() -> server.labels(uid).containsKey("drive-a") && server.labels(uid).containsKey("drive-b"), 15000);
            assertTrue(server.labels(uid).get("drive-a").toString().contains("BUS"));
        }
    }

    /** The stored ETag of a drive in the app's trips table; absent if the table holds no such drive. */
    static String hash(Application app, String driveId, String absent) {
        // The hash column holds the stored ETag or the word MISSING.
        return column(app, driveId, "hash", absent);
    }

    /** A column of a drive in the app's trips table; absent if the table holds no such drive. */
    static String column(Application app, String driveId, String column, String absent) {
        // The database holding the trips table is not known by name, so every database is tried in
        // turn.
        for (String name : app.databaseList()) {
            // Journal files show up in databaseList but are not databases to query.
            if (name.endsWith("-journal")) continue;
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("select " + column + " from trips where drive_id=?", new String[]{driveId})) {
                // The first database with a trips table answers: absent when no row matches,
                // otherwise the column as text, which may itself be null.
                return c.moveToFirst() ? c.getString(0) : absent;
            } catch (android.database.sqlite.SQLiteException noTripsTable) {
                // another of the app's databases
            }
        }
        // Reached only when no database had a trips table.
        return absent;
    }

    static Object fileKey(Application app, String driveId) throws Exception {
        File f = new File(app.getDir("results", Context.MODE_PRIVATE), driveId + ".gz");
        // readAttributes throws when the drive's result file is absent, so this also requires the
        // file to exist.
        return Files.readAttributes(f.toPath(), BasicFileAttributes.class).fileKey();
    }

    static String resultText(Application app, String driveId) throws Exception {
        // Result files are named <driveId>.gz; the text is read back whole as UTF-8.
        File f = new File(app.getDir("results", Context.MODE_PRIVATE), driveId + ".gz");
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(f))) {
            return new String(org.apache.commons.compress.utils.IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
    }
}
