/*
 * Background looper thread for the heartbeat: once its looper is ready, it installs the model's
 * handler and posts the first tick after 2.5 seconds.
 */
package com.talvario.drivewell.model;

import android.os.Handler;
import android.os.HandlerThread;

final class HeartbeatThread extends HandlerThread {
    final AppModel model;

    HeartbeatThread(AppModel appModel) {
        super("AppModel");
        model = appModel;
    }

    @Override
    protected final void onLooperPrepared() {
        Thread currentThread = Thread.currentThread();
        currentThread.setName("HeartbeatThread");

        synchronized (this) {
            model.heartbeatHandler = new Handler(getLooper());
            model.heartbeatHandler.postDelayed(model.heartbeatTask, 2500);
        }
    }
}
