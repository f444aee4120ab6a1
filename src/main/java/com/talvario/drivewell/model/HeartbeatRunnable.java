/*
 * Runs one heartbeat tick on the heartbeat thread and then reposts itself every 10 seconds until
 * the model's handler is cleared.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Heartbeat;

final class HeartbeatRunnable implements Runnable {
    final AppModel model;

    HeartbeatRunnable(AppModel appModel) {
        model = appModel;
    }

    @Override
    public final void run() {
        synchronized (this) {
            // A null handler means pause has run, so the loop stops here without rescheduling.
            if (model.heartbeatHandler == null) return;
        }

        if (model.isForeground()) {
            if (model.driveManager != null) model.driveManager.syncState();
            if (model.sessionManager != null) {
                model.sessionManager.notifyIfPending();
            }
            BusProvider.getBus().post(Heartbeat.FOREGROUND);
        }

        // schedule the next heartbeat
        synchronized (this) {
            if (model.heartbeatHandler != null) {
                // Removing first keeps at most one pending tick queued, even if another post got
                // in.
                model.heartbeatHandler.removeCallbacks(model.heartbeatTask);
                model.heartbeatHandler.postDelayed(model.heartbeatTask, 10000);
            }
        }
    }
}
