/*
 * Ends a SyncJobService job when any broadcast arrives. It unregisters the service's sync receiver
 * if it is marked registered, clears the flag, and reports the job finished without rescheduling.
 */
package com.talvario.drivewell.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class TelematicsSyncReceiver extends BroadcastReceiver {
    final SyncJobService service;

    TelematicsSyncReceiver(SyncJobService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        CLog.i("TelematicsSyncService", "Receiver got action " + intent.getAction() + " job=" + service.jobParameters.getJobId());

        synchronized (this) {
            // The flag check keeps the receiver from being unregistered twice.
            if (service.registered) {
                service.unregisterReceiver(service.syncReceiver);
            }
            service.registered = false;
        }
        service.jobFinished(service.jobParameters, false);
    }
}
