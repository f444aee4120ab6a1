/*
 * Turns broadcasts into actions on its SyncThread. Foreground and sync-now broadcasts wake the
 * thread. A change to the upload-on-Wi-Fi setting reschedules the periodic job where the job
 * scheduler is supported, because the job's required network type follows that setting.
 */
package com.talvario.drivewell.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvario.drivewell.api.IntentResolver;

final class SyncReceiver extends BroadcastReceiver {
    final SyncThread service;

    SyncReceiver(SyncThread ctx) {
        this.service = ctx;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(IntentResolver.qualifyAction(this.service.context, "action.APP_FOREGROUND"))) {
            // A missing extra defaults to true, so only an explicit false skips the wake-up.
            boolean isForeground = intent.getBooleanExtra("extra.APP_FOREGROUND", true
            );
            if (isForeground) {
                CLog.i("NetworkThread", "foreground wake up");
                this.service.wakeUp();
            }
        } else if (action.equals(IntentResolver.qualifyAction(this.service.context, "action.SYNC_NOW_REQUEST"))) {
            this.service.wakeUp();
        } else if (action.equals(IntentResolver.qualifyAction(this.service.context, "action.UPLOAD_ON_WIFI_SETTING_CHANGED"))) {
            if (this.service.supportsJobScheduler) {
                CLog.i("NetworkThread", "reset current upload job scheduled: wifi setting changed");
                this.service.scheduleSyncJob();
            }
        } else {
            // Any action other than the three registered ones is only logged.
            CLog.w("NetworkThread", "localBroadcastReceiver got unknown action " + action);
        }
    }
}
