/*
 * Uploads recorded drive files from the app's drives directory and moves each accepted one into
 * drives_uploaded. On construction it renames uncompressed files to .bz2 and queues every
 * compressed file as a DriveFile. uploadPending then posts each queued file whose last attempt is
 * old enough, using the fallback API key, and drops it from the queue on success. The queue lives
 * only in memory and is rebuilt from the directory whenever an uploader is created.
 */
package com.talvario.drivewell.service;

import android.content.Context;

import com.talvario.drivewell.common.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class VTrackUploader {
    private final File drivesDir;
    private final File uploadedDir;
    private final SyncedClock clock;
    /**
     * Drives waiting for a successful upload; an entry leaves only when uploadDriveFile returns
     * true.
     */
    private List<DriveFile> pendingDrives;
    private final ApiConfig apiClient;

    public VTrackUploader(Context context, SyncedClock clock, ApiConfig apiClient) {
        this.pendingDrives = new ArrayList<>();
        this.drivesDir = context.getDir("drives", 0);
        this.uploadedDir = context.getDir("drives_uploaded", 0);
        this.apiClient = apiClient;
        this.clock = clock;
        scanDriveFiles();
    }

    private void scanDriveFiles() {
        try {
            // Names without .bz2 or .gz get .bz2 appended, so the second listing picks them up as
            // archived.
            for (File file : this.drivesDir.listFiles(new UnarchivedFileFilter(this))) {
                file.renameTo(new File(this.drivesDir, file.getName() + ".bz2"));
            }

            for (File file : this.drivesDir.listFiles(new ArchivedFileFilter(this))) {
                DriveFile driveFile = this.createDriveFile(file);
                if (driveFile == null) {
                    CLog.w("VTrackUploader", "skipping " + file.getName());
                } else {
                    this.pendingDrives.add(driveFile);
                }
            }

            CLog.i("VTrackUploader", "VTrack files to upload count=" + this.pendingDrives.size());
        } catch (Exception e) {
            CLog.e("VTrackUploader", "setupDriveFiles", e);
        }
    }

    private DriveFile createDriveFile(File file) {
        // The drive id is the name up to the first dot, e.g. abc123.bz2 gives abc123; a name
        // starting with a dot gives an empty id.
        String driveId = file.getName().split("[.]")[0];
        return new DriveFile(this, file, driveId);
    }

    /**
     * Returns 3 when nothing is queued, 2 without a fallback API key, 1 when some upload was tried
     * and none succeeded, and 0 otherwise, including when every drive was skipped as too recent.
     */
    final int uploadPending() {
        if (this.pendingDrives.size() == 0) {
            return 3;
        } else if (!this.apiClient.hasFallbackApiKey()) {
            CLog.w("VTrackUploader", "Cannot upload drives to vtrack because do not have v1 API Key");
            return 2;
        } else {
            FileUtils.dumpDirList("VTrackUploader", this.drivesDir, "drivesDir");
            FileUtils.dumpDirList("VTrackUploader", this.uploadedDir, "drivesUploadedDir");
            int uploadAttempt = 0;
            int uploadSuccess = 0;
            long nowSec = this.clock.now();
            Iterator<DriveFile> i = this.pendingDrives.iterator();

            while(i.hasNext()) {
                DriveFile pendingDrive = i.next();
                // A drive is retried only if its last attempt is more than 3600000 clock units
                // before now, e.g. now 5000000 retries a drive last tried at 1000000; lastAttempt
                // is set before posting so a failure waits out that gap.
                if (pendingDrive.lastAttempt < nowSec - 3600000) {
                    ++uploadAttempt;
                    pendingDrive.lastAttempt = nowSec;
                    if (this.uploadDriveFile(pendingDrive)) {
                        // Moving the file out of drivesDir keeps a later scan from queueing it
                        // again.
                        pendingDrive.file.renameTo(new File(this.uploadedDir, pendingDrive.file.getName()));
                        ++uploadSuccess;
                        // Removing through the iterator avoids ConcurrentModificationException
                        // while the loop continues.
                        i.remove();
                    }
                }
            }

            if (uploadAttempt > 0) {
                CLog.i("VTrackUploader", "uploadAttempt=" + uploadAttempt + " uploadSuccess=" + uploadSuccess);
            }

            return uploadAttempt != 0 && uploadSuccess <= 0 ? 1 : 0;
        }
    }

    private boolean uploadDriveFile(DriveFile driveFile) {
        URL upload_addr = null;
        // The query carries the drive id plus fixed server and hash values.
        String upload_url = this.apiClient.getServerBaseUrl() + this.apiClient.getUploadPath() + "?driveid=" + driveFile.driveId + "&server=None&hash=0";
        try {
            upload_addr = new URL(upload_url);
        } catch (MalformedURLException e) {
            CLog.w("VTrackUploader", "somehow put together a malformed upload url");
            return false;
        }

        HttpURLConnection connection = null;

        try {
            // post the drive file
            connection = this.apiClient.postFileWithKey(upload_addr, this.apiClient.getFallbackApiKey(), driveFile.file, "application/json", false);

            // read server's HTTP Response code
            int responseCode= connection.getResponseCode();
            // 200 and 409 both count as uploaded, so a drive the server already holds leaves the
            // queue; 401, other 4xx and all remaining codes return false and keep it queued.
            switch (responseCode) {
                case HttpURLConnection.HTTP_CONFLICT:
                case HttpURLConnection.HTTP_OK:
                    return true;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    CLog.e("VTrackUploader", "got 401 -- bad api_key?", null);
                    break;
                default:
                    if (responseCode/100 == 4) {
                        CLog.w("VTrackUploader", "upload rejection (" + responseCode + ") for " + driveFile.driveId);
                        return false;
                    }
                    break;
            }
            return false;

        } catch (IOException e) {
            // the drive stays pending for a later attempt
        } catch (Exception e) {
            CLog.e("VTrackUploader", "got unknown exception from POST to " + upload_url, e);

        } finally {
            // The connection is released on every path, including the returns inside the switch.
            if(connection!=null) connection.disconnect();
        }

        // Reached only after an exception, so the drive stays queued.
        return false;
    }
}
