package com.talvario.drivewell.model;

import com.talvario.drivewell.service.CLog;

/**
 * Wrapper for cleaning so it can run on a worker thread
 */
final class CleanPendingDrivesTask implements Runnable {
    final S3ResultsDownloader downloader;

    CleanPendingDrivesTask(S3ResultsDownloader downloader) {
        this.downloader = downloader;
    }

    @Override
    public final void run() {
        try {
            // Catches every exception so a failure on the worker thread is only logged.
            downloader.cleanPendingDrives();
        } catch (Exception e) {
            CLog.e("S3Downloader","cleanPendingDrives",e);
        }
    }
}
