package com.talvario.drivewell.service;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

/**
 * Dataset bookkeeping in standalone mode: nothing goes to a server, the compressed datasets stay
 * in the external upload directory, which is their destination. A dataset counts as delivered
 * once it has left the private data directory.
 */
final class StandaloneTripUploader extends TripUploader {

    StandaloneTripUploader(SyncedClock clock, SQLiteDatabase database, UploadQueue fileStore,
                           SharedPreferences preferences, ApiConfig apiConfig) {
        super(clock, database, fileStore, preferences, apiConfig);
    }

    @Override
    final boolean isInFileStore(String datasetName) {
        // Only the private data directory counts. Once compressed into the upload directory, a
        // dataset is delivered and gets marked sent.
        return new java.io.File(fileStore.getDataDir(), datasetName).exists();
    }

    /**
     * There is no server to tell about finished trips; the sent rows stay as the local record.
     */
    @Override
    final void processPendingTrips() {
        // Sent rows are kept here, unlike in the base class, which deletes them.
        CLog.i(TAG, "processPendingTrips: standalone mode, nothing to send");
    }
}
