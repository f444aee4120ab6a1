/*
 * Routes broadcasts to the PriorityNetworkThread it was built with. The start action signals the
 * thread directly. A connectivity change that reports a network sets wakeRequested before
 * signalling, so the thread waits five seconds before working. Other actions are only logged.
 */
package com.talvario.drivewell.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.talvario.drivewell.api.IntentResolver;

final class PriorityReceiver extends BroadcastReceiver {
    final PriorityNetworkThread service;

    PriorityReceiver(PriorityNetworkThread ctx) {
        this.service = ctx;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(IntentResolver.qualifyAction(this.service.context, "action.START_PRIORITY_NETWORK_THREAD"))) {
            this.service.wakeUp();
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // A missing extra defaults to false, so the broadcast is treated as connected.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!noConnectivity) {
                synchronized (this) {
                    this.service.wakeRequested = true;
                }
                this.service.wakeUp();
            }
        } else {
            CLog.w("PriorityNetworkThread", "receiver got unknown action " + action);
        }
    }
}
