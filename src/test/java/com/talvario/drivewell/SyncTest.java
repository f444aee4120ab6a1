package com.talvario.drivewell;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;


import be.fleetanddrivercare.drivingapp.launcher.Phone;
import be.fleetanddrivercare.drivingapp.launcher.Screen;
import stubs.server.AppServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A recorded drive's dataset goes up by the SyncThread, to S3 or the upload proxy, when the network rules allow. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Preference holding the name of the dataset the last drive closed; drive waits for it to
     * change, and the tests wait for its removal before checking what was sent.
     */
    private static final String LAST_DATASET = "com.talvario.drivewell.service.LastDriveDataset";

    @Test
    public void recordedDrivesGoToS3AndToTheProxyWhenS3Refuses() throws Exception {
        try (AppRun run = AppRun.signedIn("sync@example.org", new JsonObject())) {
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            String userId = run.servers.appServer().userIdForEmail("sync@example.org");
            // Object keys are userId/deviceId/<dataset>.bz2, so the prefix is built from the
            // server's user id and the device_id preference.
            String prefix = userId + "/" + prefs.getString("device_id", null) + "/";
            String bucket = run.servers.uploadsBucket();

            // files with other names in the dataset directory are dropped and do not stop the sync
            File fil = app.getDir("fil", Context.MODE_PRIVATE);
            Files.write(new File(fil, "notes.txt").toPath(), "notes".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(fil, "backup.txt").toPath(), "backup".getBytes(StandardCharsets.UTF_8));
            // SYNC_FINISHED broadcasts are counted before the request, so the wait below needs one
            // more than now rather than any earlier one.
            int finished = Collections.frequency(actions(app), "SYNC_FINISHED");
            app.sendBroadcast(new Intent(app.getPackageName() + ".action.SYNC_NOW_REQUEST"));
            await(() -> Collections.frequency(actions(app), "SYNC_FINISHED") > finished, 20000);
            // Both stray files must be gone after the pass, leaving the fil directory empty.
            assertEquals(0, fil.list().length);

            // The first drive writes "dataset <name>" into the closed file; its S3 object must
            // decompress back to exactly that text.
            String first = drive(run, prefs);
            await(() -> run.servers.s3().exists(bucket, prefix + first + ".bz2"), 40000);
            // Waiting for the key to go makes sure this dataset's pass has ended before the
            // datasets table is counted.
            await(() -> !prefs.contains(LAST_DATASET), 10000);
            assertEquals("dataset " + first, bunzip(run.servers.s3().getObject(bucket, prefix + first + ".bz2")));
            // No rows with is_sent=0 means the uploaded dataset was marked as sent in the app's
            // database.
            assertEquals(0, unsentDatasets(app));
            assertTrue(actions(app).contains("SYNC_STARTED"));
            assertTrue(actions(app).contains("LOCAL_TRIP_LIST_CHANGED"));
            assertTrue(actions(app).contains("SYNC_FINISHED"));

            // files with other names in the upload directory are dropped and the pass of an empty drive ends
            File uploads = app.getDir("uploads", Context.MODE_PRIVATE);
            Files.write(new File(uploads, "notes.txt").toPath(), "notes".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(uploads, "backup.txt").toPath(), "backup".getBytes(StandardCharsets.UTF_8));
            // Passing false writes a zero-length dataset, so this pass has nothing to upload and
            // must still clear LastDriveDataset.
            drive(run, prefs, false);
            await(() -> !prefs.contains(LAST_DATASET), 20000);
            assertEquals(0, uploads.list().length);

            // S3 refuses the credentials it is given: the same pass goes on through the upload proxy
            run.servers.appServer().setAwsTokenValidMillis(-60000);
            String second = drive(run, prefs);
            // proxied returns null until the app server has a proxy upload for this dataset, so
            // the wait ends only when the fallback has happened.
            await(() -> proxied(run, second) != null, 40000);
            assertEquals("dataset " + second, bunzip(proxied(run, second).data));
            await(() -> !prefs.contains(LAST_DATASET), 10000);
        }
    }

    @Test
    public void uploadsWaitForAUsableNetworkAndTheSyncJob() throws Exception {
        try (AppRun run = AppRun.signedIn("wifi@example.org", new JsonObject())) {
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            String userId = run.servers.appServer().userIdForEmail("wifi@example.org");
            String prefix = userId + "/" + prefs.getString("device_id", null) + "/";
            String bucket = run.servers.uploadsBucket();

            // mobile data, roaming: nothing goes up
            Phone.network(app, "mobile");
            // Roaming is set on the active NetworkInfo after switching to mobile, since the flag
            // belongs to that object.
            roaming(cm.getActiveNetworkInfo(), true);
            String dataset = drive(run, prefs);
            // Fifteen seconds of run time pass with no upload, and the dataset stays counted as
            // unsent.
            Screen.run(15000);
            assertFalse(run.servers.s3().exists(bucket, prefix + dataset + ".bz2"));
            assertEquals(1, unsentDatasets(app));
            // the sync job asks for 5 minutes while a drive waits (the system's floor, 15 minutes, applies)
            assertEquals(15 * 60 * 1000L, app.getSystemService(android.app.job.JobScheduler.class)
                    .getAllPendingJobs().get(0).getIntervalMillis());

            // Wi-Fi only, still on mobile data: the sync job's request uploads nothing
            wifiOnly(run, true);
            roaming(cm.getActiveNetworkInfo(), false);
            // Roaming is cleared so that only the Wi-Fi-only switch holds the upload back during
            // this request.
            app.sendBroadcast(new Intent(app.getPackageName() + ".action.SYNC_NOW_REQUEST"));
            Screen.run(12000);
            assertFalse(run.servers.s3().exists(bucket, prefix + dataset + ".bz2"));

            // mobile data allowed again: the next connectivity change starts the upload
            wifiOnly(run, false);
            // Announcing mobile data again is the connectivity change that restarts the sync once
            // Wi-Fi-only is off.
            Phone.network(app, "mobile");
            await(() -> run.servers.s3().exists(bucket, prefix + dataset + ".bz2"), 40000);
            await(() -> !prefs.contains(LAST_DATASET), 10000);
            assertEquals(0, unsentDatasets(app));
            // With nothing left to send, the job's interval is 4 h (4 × 3600 × 1000 = 14,400,000
            // ms), against the 15-minute floor seen while a drive waited.
            assertEquals(4 * 3600 * 1000L, app.getSystemService(android.app.job.JobScheduler.class)
                    .getAllPendingJobs().get(0).getIntervalMillis());
        }
    }

    /**
     * A manual drive through the app's own controls; the dataset file the FilterEngine closes (and
     * the next one it opens) are left where the native engine writes them.
     */
    static String drive(AppRun run, SharedPreferences prefs) throws Exception {
        // Defaults to a recorded drive, so the dataset file carries content.
        return drive(run, prefs, true);
    }

    /** As above; a drive the engine recorded nothing for leaves an empty dataset. */
    static String drive(AppRun run, SharedPreferences prefs, boolean recorded) throws Exception {
        // The previous dataset name, so the wait below accepts only a newly closed dataset even
        // when a name was already stored.
        String before = prefs.getString(LAST_DATASET, null);
        assertTrue(run.activity.getServiceLifecycle().getTelematicsManager().startDriveManually());
        // Gives the manual drive 1.5 s of run time between start and stop.
        Screen.run(1500);
        assertTrue(run.activity.getServiceLifecycle().getTelematicsManager().stopDriveManually());
        // Polls until LastDriveDataset is set and differs from before; the empty-string default
        // avoids calling equals on null.
        await(() -> prefs.getString(LAST_DATASET, null) != null && !prefs.getString(LAST_DATASET, "").equals(before), 10000);
        String name = prefs.getString(LAST_DATASET, null);
        File fil = RuntimeEnvironment.getApplication().getDir("fil", Context.MODE_PRIVATE);
        // The closed dataset gets the text "dataset <name>" when recorded, or zero bytes
        // otherwise.
        Files.write(new File(fil, name).toPath(), recorded ? ("dataset " + name).getBytes(StandardCharsets.UTF_8) : new byte[0]);
        // Dataset names must parse as a long: for a closed dataset 1000, this writes an empty file
        // 1001 as the next one. A non-numeric name throws NumberFormatException.
        Files.write(new File(fil, Long.toString(Long.parseLong(name) + 1)).toPath(), new byte[0]);
        return name;
    }

    /** The Settings screen's Wi-Fi-only switch, flipped by the user. */
    private static void wifiOnly(AppRun run, boolean on) {
        run.activity.showFragment("SettingsFragment");
        // The switch exists only once the settings fragment has inflated, so find is polled for up
        // to 5 s.
        await(() -> run.find("settingsWiFiOnly") != null, 5000);
        android.widget.CompoundButton wifiOnly = (android.widget.CompoundButton) run.find("settingsWiFiOnly");
        wifiOnly.performClick();
        // One click toggles the switch, so callers must pass the state it ends in: true when it
        // starts off, false when it starts on.
        assertEquals(on, wifiOnly.isChecked());
    }

    static void await(BooleanSupplier condition, long ms) {
        // Deadline by wall clock; each round advances the app by Screen.run(500) before the
        // condition is read again.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" only when the condition is still false after the deadline; a
            // condition already true returns at once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Screen.run(500);
        }
    }

    static AppServerStandIn.Upload proxied(AppRun run, String dataset) {
        for (AppServerStandIn.Upload u : run.servers.appServer().uploads()) {
            // Matches on the name's end, so any path or prefix before <dataset>.bz2 is accepted;
            // the first proxy upload that matches wins.
            if (u.kind.equals("proxy") && u.name.endsWith(dataset + ".bz2")) return u;
        }
        return null;
    }

    static List<String> actions(Application app) {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            // Keeps only the text after the last dot, so <package>.action.SYNC_FINISHED is
            // recorded as SYNC_FINISHED; an action without a dot is kept whole, since lastIndexOf
            // gives -1.
            if (i.getAction() != null) out.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return out;
    }

    static int unsentDatasets(Application app) {
        // Scans every app database and counts from the first one that has a datasets table.
        for (String name : app.databaseList()) {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            try (Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name='datasets'", null)) {
                // Databases without the table are skipped; continue leaves both try blocks,
                // closing the cursor and the database.
                if (!c.moveToFirst()) continue;
            }
            try (Cursor c = db.rawQuery("select count(*) from datasets where is_sent=0", null)) {
                c.moveToFirst();
                return c.getInt(0);
            }
            }
        }
        // Reached only when no database holds a datasets table.
        throw new AssertionError("no datasets table");
    }

    /** The network's roaming flag, as the system sets it (NetworkInfo's own hidden setter). */
    static void roaming(NetworkInfo info, boolean roaming) throws Exception {
        // setRoaming is reached by reflection; getMethod sees only public methods and throws
        // NoSuchMethodException if there is none.
        NetworkInfo.class.getMethod("setRoaming", boolean.class).invoke(info, roaming);
    }

    static String bunzip(byte[] data) throws Exception {
        try (java.io.InputStream in = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(
                new java.io.ByteArrayInputStream(data))) {
            // Reads the whole bzip2 stream and decodes it as UTF-8, the encoding drive used to
            // write the dataset text.
            return new String(org.apache.commons.compress.utils.IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
    }
}
