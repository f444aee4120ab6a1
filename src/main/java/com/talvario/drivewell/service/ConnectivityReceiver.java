package com.talvario.drivewell.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Wakes the sync thread when a network connection becomes available, so waiting uploads go out.
 */
final class ConnectivityReceiver extends BroadcastReceiver {
    final SyncThread service;

    ConnectivityReceiver(SyncThread ctx) {
        this.service = ctx;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing extra reads as false, so every broadcast without a no-connectivity flag wakes
        // the sync thread, including repeats while already connected.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (!noConnectivity) {
            CLog.i("NetworkThread", "connectivity wake up");
            this.service.wakeUp();
        }
    }
}
