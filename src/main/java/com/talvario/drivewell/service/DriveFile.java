/*
 * Holds one queued drive upload: the compressed file, the drive id taken from its name, and when
 * an upload of it was last tried.
 */
package com.talvario.drivewell.service;

import java.io.File;

final class DriveFile {
    final VTrackUploader uploader;
    /**
     * Clock time of the last upload attempt; 0 means no attempt yet, and the uploader overwrites
     * it before each post.
     */
    long lastAttempt;
    final File file;
    final String driveId;

    public DriveFile(VTrackUploader vTrackUploader, File file, String driveId) {
        this.uploader = vTrackUploader;
        this.lastAttempt = 0;
        this.file = file;
        this.driveId = driveId;
    }

    @Override
    public final String toString() {
        return "DriveFile [file=" + this.file + ", driveId=" + this.driveId + ", lastAttempt=" + this.lastAttempt + "]";
    }
}
