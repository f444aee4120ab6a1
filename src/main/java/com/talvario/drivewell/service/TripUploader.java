package com.talvario.drivewell.service;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the datasets table: one row per closed FilterEngine dataset with the drive it belongs
 * to, and whether it has been uploaded. A drive counts as waiting for upload while any of its
 * datasets is unsent.
 */
class TripUploader {
    static final String TAG = "TripUploader";

    final SyncedClock clock;
    final SQLiteDatabase database;
    final UploadQueue fileStore;
    final SharedPreferences preferences;
    final ApiConfig apiConfig;

    TripUploader(SyncedClock clock, SQLiteDatabase database, UploadQueue fileStore,
                 SharedPreferences preferences, ApiConfig apiConfig) {
        this.clock = clock;
        this.database = database;
        this.fileStore = fileStore;
        this.preferences = preferences;
        this.apiConfig = apiConfig;
    }

    /**
     * Returns the ids of the drives that still have an unsent dataset.
     */
    final Set<String> getPendingUploadDriveIds() {
        Set<String> driveIds = new HashSet<String>();
        Cursor cursor = null;
        try {
            // The distinct query yields each drive once. Rows without a drive id never keep a
            // drive pending.
            cursor = database.query(true, "datasets", new String[]{"drive_id"},
                    "is_sent=0 and drive_id is not null", null, null, null, null, null);
            while (cursor.moveToNext()) {
                driveIds.add(cursor.getString(0));
            }
        } catch (Exception e) {
            CLog.e(TAG, "getPendingUploadDriveIds", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return driveIds;
    }

    /**
     * Records a closed dataset of the given drive (null for a dataset outside any drive) as
     * waiting for upload.
     */
    final void registerDataset(String datasetName, String driveId) {
        if (datasetName == null) {
            CLog.w(TAG, "registerDataset: no dataset name for drive " + driveId);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("dataset", datasetName);
        values.put("drive_id", driveId);
        values.put("is_sent", 0);
        values.put("ts", clock.now());
        // If dataset is a unique key, registering the same name again replaces the row and makes
        // it unsent again.
        database.insertWithOnConflict("datasets", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        CLog.i(TAG, "registerDataset dataset=" + datasetName + " drive=" + driveId);
    }

    /**
     * Marks the uploaded datasets (names without ".bz2"; null when nothing was uploaded) as sent,
     * and also any dataset whose file has left the file store. Returns true while a drive still
     * has an unsent dataset.
     */
    boolean processUploadedDatasets(List<String> uploadedNames) {
        if (uploadedNames != null) {
            for (String name : uploadedNames) {
                markSent(name);
            }
        }
        // The second pass marks datasets whose files are gone but were never reported uploaded.
        // Without it, their drive would stay pending for good.
        for (String name : getUnsentDatasets()) {
            if (!isInFileStore(name)) {
                markSent(name);
            }
        }
        boolean pending = !getPendingUploadDriveIds().isEmpty();
        CLog.i(TAG, "processUploadedDatasets uploaded=" + (uploadedNames == null ? 0 : uploadedNames.size())
                + " drivePending=" + pending);
        return pending;
    }

    /**
     * Called once every drive's datasets are uploaded: drops the rows of the sent datasets.
     */
    void processPendingTrips() {
        // Only sent rows are removed; unsent datasets keep their rows.
        int count = database.delete("datasets", "is_sent=?", new String[]{"1"});
        CLog.i(TAG, "processPendingTrips removed " + count + " sent datasets");
    }

    final void markSent(String datasetName) {
        ContentValues values = new ContentValues();
        values.put("is_sent", 1);
        // The name must match the stored name exactly. An unknown name updates no row and reports
        // nothing.
        database.update("datasets", values, "dataset=?", new String[]{datasetName});
    }

    final List<String> getUnsentDatasets() {
        List<String> names = new java.util.ArrayList<String>();
        Cursor cursor = null;
        try {
            // Unlike getPendingUploadDriveIds, query errors reach the caller.
            cursor = database.query("datasets", new String[]{"dataset"}, "is_sent=0", null, null, null, null);
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return names;
    }

    /**
     * True while the dataset is still waiting in the file store, raw or compressed.
     */
    boolean isInFileStore(String datasetName) {
        // The raw file sits in the data directory; the compressed copy has a ".bz2" suffix in the
        // upload directory.
        return new File(fileStore.getDataDir(), datasetName).exists()
                || new File(fileStore.getUploadDir(), datasetName + ".bz2").exists();
    }
}
