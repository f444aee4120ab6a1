package com.talvario.drivewell.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.talvario.drivewell.common.FileUtils;
import com.talvario.drivewell.common.NetworkResult;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.AwsTokens;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Downloads trip result files from S3 and records their ETags as hashes in the trips table.
 */
final class S3ResultsDownloader extends PreferenceCache {
    /**
     * Column order matters: index 0 is read as the drive id and index 1 as the stored hash.
     */
    private static final String TAG = "S3Downloader";
    static final String [] TRIP_COLUMNS = new String [] {
            "drive_id", "hash"
    };

    /**
     * Emptied on every construction, so partial downloads left over from an earlier run never
     * reach the results.
     */
    final File downloadsDir;    // during downloads trip files are kept here
    final File resultsDir;      // fully downloaded results drive files are moved here
    final SQLiteDatabase database;
    final String bucket;
    /**
     * Only replaced once the previous thread has terminated, so at most one download pass runs
     * from token events.
     */
    private Thread downloadThread; // while running, makes sure other threads don't start
    /**
     * Reset at the start of each downloadAll() and incremented by downloadOne() for every object
     * fetched.
     */
    private int successCount;       // used during downloadAll()

    S3ResultsDownloader(ModelHost modelHost, SQLiteDatabase database) {
        super(modelHost);
        this.database = database;
        resultsDir = modelHost.getContext().getDir("results", Context.MODE_PRIVATE);
        downloadsDir = modelHost.getContext().getDir("downloads", Context.MODE_PRIVATE);
        FileUtils.cleanDir(TAG, downloadsDir);
        // The bucket name depends on the configured backend system, for example "cmt-" + system +
        // "-mobile-results".
        bucket = "cmt-"+environment.getConfiguration().getBackendSystem()+"-mobile-results";
        CLog.i(TAG, "bucket=" + bucket);
    }

    /**
     * True if any processed drive still needs its results downloaded.
     */
    final boolean hasPendingDrives() { return getDrivesNeedingDownload() != null; }

    /**
     * When the user deregisters we should start over from scratch
     */
    @Subscribe
    public final void onAuthStateChange(AuthStateChange authStateChange) {
        if (authStateChange == AuthStateChange.DEREGISTERED) {
            FileUtils.cleanDir(TAG, resultsDir);
        }
    }

    /**
     * Find drives that have been processed but not yet downloaded from S3
     */
    private List<String> getDrivesNeedingDownload() {
        // Stays null when no row matches, so callers test for null rather than for an empty list.
        List<String> driveIds = null;
        Cursor cursor = null;
        try {
            // Only visible, unfinished, non-tag-only trips with no hash yet qualify; "MISSING" and
            // real ETags both count as having a hash.
            cursor = database.query("trips", TRIP_COLUMNS,
                    "hide=0 and state=0 and tag_only=0 and hash is null",
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                if (driveIds == null) driveIds = new ArrayList<>();
                driveIds.add(cursor.getString(0));
            }
        } catch (Exception e) {
            CLog.e(TAG,"getProcessedDrivesNeedingDownload " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        return driveIds;
    }

    /**
     * Also starts a worker thread that cleans up pending drives.
     */
    @Override
    final void register() {
        super.register();
        // Runs off the calling thread because it lists and deletes files.
        new Thread(new CleanPendingDrivesTask(this)).start();
    }

    /**
     * Delete pending drive files that already have a downloaded result
     */
    final void cleanPendingDrives() {
        File pendingDir = environment.getContext().getDir("pending", Context.MODE_PRIVATE);
        // listFiles() returns null if the directory cannot be read; the task wrapper catches the
        // resulting exception.
        for (File pendingFile : pendingDir.listFiles()) {
            File resultsFile = new File(resultsDir, pendingFile.getName());
            // A result with the same file name means that pending drive is finished.
            if (resultsFile.exists()) {
                pendingFile.delete();
            }
        }
    }

    /**
     * When new AWS tokens have been obtained, start a download thread
     * unless one is already running.
     */
    @Subscribe
    public final void onNewAwsTokens(AwsTokens awsTokens) {
        // Failed or keyless tokens are ignored, so no thread is started without credentials.
        if (awsTokens.isSuccess && awsTokens.accessKey != null) {
            // Not synchronized; this check assumes token events arrive on one thread.
            if (downloadThread == null || downloadThread.getState() == Thread.State.TERMINATED) {
                downloadThread = new Thread(new RemoteDownloadTask(this, awsTokens));
                downloadThread.start();
            } else {
                CLog.i(TAG, "onNewAwsTokens: already running download thread");
            }
        }
    }

    /**
     * Download all drive files that are listed with hashes on S3
     */
    final NetworkResult downloadAll(AwsTokens awsTokens) {
        AmazonS3Client s3Client = new AmazonS3Client(new BasicSessionCredentials(
                awsTokens.accessKey, awsTokens.secretKey, awsTokens.sessionToken));
        String path = environment.getConfiguration().getUserID();
        if (path == null) {
            CLog.w(TAG, "Cannot uploadAndDeleteOneFile without valid userID");
            return new NetworkResult(NetworkResultStatus.NO_CREDENTIALS);
        }
        // if everything fails the trips will continue with the same hash (=null)
        NetworkResultStatus result, overall = NetworkResultStatus.NO_ACTION;
        successCount = 0;
        // A failed listing aborts before any hash is changed, so trips stay pending for the next
        // attempt.
        Map<String, String> hashes = listRemoteHashes(path, s3Client);
        if (hashes == null) return new NetworkResult(NetworkResultStatus.NETWORK_FAILURE, successCount, 0L);
        // Must run before the pending query so that changed results are cleared and then picked up
        // in the same pass.
        nullOnHashMismatch(hashes); // clear hashes of results that changed remotely

        List<String> drives = getDrivesNeedingDownload(); // drives without a downloaded result
        if (drives == null) return new NetworkResult(NetworkResultStatus.NO_ACTION, successCount, 0L);
        // Random order spreads retries, so a drive that keeps failing does not always go first.
        Collections.shuffle(drives);
        int credsFail = 0;
        int netFail = 0;
        for (String driveId : drives) {
            // not every drive we are looking for is expected in the hash listing
            if (hashes.containsKey(driveId)) {
                result = downloadOne(path, driveId, s3Client);
                if (result == NetworkResultStatus.CREDENTIALS_EXPIRED) credsFail++;
                if (result == NetworkResultStatus.NETWORK_FAILURE) netFail++;
                overall = result; // last try sticks
            } else {
                // Marks the drive as having a hash, so it is not queried again until a listing
                // shows a changed ETag for it.
                setHash(driveId, "MISSING"); // results does not exist
            }
        }
        CLog.i(TAG, "trips="+drives.size()+" success="+successCount+" credFail="+credsFail+" netFail="+netFail);
        // report a network failure when every drive failed on credentials
        if (credsFail > 0 && credsFail == drives.size()) overall = NetworkResultStatus.NETWORK_FAILURE;

        return new NetworkResult(overall, successCount, 0L);
    }

    /**
     * Download a trip file from S3 and move it to the resultsDir
     */
    private NetworkResultStatus downloadOne(String path, String driveId, AmazonS3Client s3Client) {
        // A random temp name keeps a partial file from ever matching a drive id in resultsDir.
        String filename = UUID.randomUUID().toString();
        File tripFile = new File(downloadsDir, filename+".gz");
        NetworkResultStatus result;
        // try to download the result directly into the downloads directory
        String etag = null;
        boolean downloaded = false;
        try {
            ObjectMetadata metadata = s3Client.getObject(
                    new GetObjectRequest(bucket, path+"/"+driveId+".gz"), tripFile);
            if (metadata != null) {
                downloaded = true;
                etag = metadata.getETag();
                successCount++;
            }
        } catch (AmazonS3Exception e) {
            int status = e.getStatusCode();
            String errorCode = e.getErrorCode();
            // 400 and 403 are both treated as expired or invalid session credentials, and no
            // network failure is counted.
            if (status == 403 || status == 400) {
                // Expired or INVALID_TOKEN
                return NetworkResultStatus.CREDENTIALS_EXPIRED;
            }
        } catch (AmazonServiceException e) {
            CLog.e(TAG, "getObject service failure", e);
        } catch (AmazonClientException e) {
            CLog.w(TAG, "getObject client failure " + e.getMessage());
        } catch (Exception e) {
            CLog.e(TAG, "getObject failure", e);
        }
        if (!downloaded) return NetworkResultStatus.NETWORK_FAILURE;
        result = NetworkResultStatus.SUCCESS;

        // The hash is written before the move. If the move fails, the row already holds the ETag
        // and the drive is not queried again.
        result = storeHash(driveId, etag);

        // on success move the file out of the downloads directory
        if (result == NetworkResultStatus.SUCCESS) {
            // Locks on resultsDir so the move is serialized with other code that locks the same
            // directory.
            synchronized (resultsDir) {
                File resultsFile = new File(resultsDir, driveId+".gz");
                if (!tripFile.renameTo(resultsFile)) {
                    CLog.e(TAG, "Failed to move downloaded driveID="+driveId);
                    result = NetworkResultStatus.LOCAL_FAILURE;
                }
            }
        }
        return result;
    }

    /**
     * Store an etag hash value to mark a drive as processed
     */
    private NetworkResultStatus storeHash(String driveId, String etag) {
        NetworkResultStatus result;
        try {
            ContentValues values = new ContentValues();
            values.put("hash", etag);
            // Database writes lock on the database object.
            synchronized (database) {
                database.update("trips", values, "drive_id = ?", new String[]{driveId});
            }
            result = NetworkResultStatus.SUCCESS;
        } catch (Exception e) {
            CLog.e(TAG, "Failed to insert/update file hash", e);
            result = NetworkResultStatus.LOCAL_FAILURE;
        }
        return result;
    }

    /**
     * Clear the stored hash of every drive whose remote etag differs from it,
     * so that the changed result is downloaded again.
     */
    private void nullOnHashMismatch(Map<String,String> remoteHashes) {
        Cursor cursor = null;
        try {
            cursor = database.query("trips", TRIP_COLUMNS,
                    null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String driveId = cursor.getString(0);
                String hash = cursor.getString(1);
                // A null hash already means pending, and drives absent from the listing are left
                // alone.
                if (hash != null && remoteHashes.containsKey(driveId)) {
                    if (!hash.equals(remoteHashes.get(driveId))) {
                        CLog.i(TAG, "mobile results changed for " + driveId);
                        setHash(driveId, null); // null the hash to get the new file
                    }
                }
            }
        } catch (Exception e) {
            CLog.e(TAG,"nullOnHashMismatch " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private void setHash(String driveId, String etag) {
        try {
            ContentValues values = new ContentValues();
            // putNull clears the column, which puts the drive back into the pending query.
            if (etag == null) values.putNull("hash");
            else values.put("hash", etag);
            synchronized (database) {
                database.update("trips", values, "drive_id = ?", new String[]{driveId});
            }
        } catch (Exception e) {
            CLog.e(TAG, "Failed to update file hash: "+driveId+" hash="+etag, e);
        }
    }

    /**
     * Get a list of result file etags from the datastore, or null on failure
     */
    private Map<String,String> listRemoteHashes(String path, AmazonS3Client s3Client) {
        try {
            Map<String,String> hashes = new HashMap<>();
            String prefix = path + "/";
            // Listing is paged; each truncated page continues with listNextBatchOfObjects until
            // every key is collected.
            ObjectListing objectListing = s3Client.listObjects(bucket, prefix);
            addHashes(prefix, hashes, objectListing.getObjectSummaries());
            while (objectListing.isTruncated()) {
                objectListing = s3Client.listNextBatchOfObjects (objectListing);
                addHashes(prefix, hashes, objectListing.getObjectSummaries());
            }
            return hashes;
        } catch (AmazonServiceException e) {
            CLog.e(TAG, "getDirectoryListing service failure", e);
        } catch (AmazonClientException e) {
            CLog.w(TAG, "getDirectoryListing client failure " + e.getMessage());
        } catch (Exception e) {
            CLog.e(TAG, "getDirectoryListing", e);
        }
        return null;
    }

    private void addHashes(String prefix, Map<String,String> hashes, List<S3ObjectSummary> objectList) {
        for (S3ObjectSummary entry : objectList) {
            String path = entry.getKey();
            String hash = entry.getETag();
            // Turns "user/drive.gz" into "drive.gz"; keys without ".gz" are logged and skipped.
            String file = path.replace(prefix, "");
            if (file.contains(".gz")) {
                hashes.put(file.replace(".gz",""), hash);
            } else {
                CLog.w(TAG, "addHashes: unexpected file "+file);
            }
        }
    }
}
