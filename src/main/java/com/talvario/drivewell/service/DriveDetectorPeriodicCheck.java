/*
 * Runs on the detector's handler. While recording is high, it stops the drive if no location has
 * arrived within stopIfNoLocationMs, then reposts itself to run again after periodicCheckMs.
 */
package com.talvario.drivewell.service;

/**
 * Runnable that checks if there is a drive start, but no location for the specified interval of time
 */
final class DriveDetectorPeriodicCheck implements Runnable {
    final FilterEngineDriveDetector detector;

    DriveDetectorPeriodicCheck(FilterEngineDriveDetector detector) {
        this.detector = detector;
    }

    @Override
    public final void run() {
        long now = detector.clock.now();
        long lastLocCopy;
        synchronized (this) {
            lastLocCopy = detector.lastLocationTime;
        }

        if (detector.isHighRecording()) {
            // Before any location arrives, lastLocationTime is -1, so elapsed is now + 1 and
            // exceeds any positive limit.
            long elapsedSinceLastLoc = now - lastLocCopy;
            if (elapsedSinceLastLoc > detector.stopIfNoLocationMs) {
                CLog.i("DriveDetectorFilterEngine", "periodic check: stopping drive because no locations");
                detector.stopDrive();
            }
        }

        detector.handler.postDelayed(detector.periodicCheck, detector.periodicCheckMs);
    }
}
