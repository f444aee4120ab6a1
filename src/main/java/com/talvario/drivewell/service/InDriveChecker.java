/*
 * Runs on the handler while a drive is recording at high level: it reposts itself every 300000 ms
 * while a location arrived within noLocationTimeoutMs, otherwise stops the drive, and it also
 * stops the drive when airplane mode is on.
 */
package com.talvario.drivewell.service;

/** drive checks */
final class InDriveChecker implements Runnable {
    final GooglePlayDriveDetector detector;

    InDriveChecker(final GooglePlayDriveDetector detector) {
        this.detector = detector;
    }

    @Override
    public final void run() {
        // When not recording at high level it does not repost, so the chain ends until startDrive
        // schedules it again.
        if (detector.isHighRecording()) {
            long ts = detector.clock.now();
            long tsDiff = ts - detector.lastLocationTime;
            if (tsDiff < detector.settings.noLocationTimeoutMs) {
                detector.handler.removeCallbacks(detector.inDriveCheck);
                detector.handler.postDelayed(detector.inDriveCheck, 300000L);
            } else {
                CLog.i(GooglePlayDriveDetector.TAG, "inDriveChecks: no location for " + tsDiff / 1000 + "s so stopping drive");
                detector.stopDrive();
            }
            // The airplane check runs whether or not a repost happened.
            if (AbstractDriveDetector.isAirplaneModeOn(detector.context)) {
                CLog.i(GooglePlayDriveDetector.TAG, "inDriveChecks: stopping drive due to airplane mode");
                detector.stopDrive();
            }
        }
    }
}
