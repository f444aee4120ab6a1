/*
 * Runs on the checker's handler thread and, when an update was found, posts the remote version as
 * a ComparableVersion on the shared bus.
 */
package com.talvario.drivewell.model.util;

import com.talvario.drivewell.model.bus.BusProvider;
import org.apache.maven.artifact.versioning.ComparableVersion;

final class UpdateNotifyRunnable implements Runnable {
    final UpdateChecker checker;
    
    UpdateNotifyRunnable(UpdateChecker checker) {
        this.checker = checker;
    }
    
    @Override
    public final void run() {
        if(this.checker.updateAvailable) {
            BusProvider.getBus().post(new ComparableVersion(this.checker.remoteVersion));
        }

    }
}
