/*
 * Forwards each received broadcast to the subclass-named service in this package, starting it
 * under a wake lock that the service releases through completeWakefulIntent.
 */
package com.talvario.drivewell.model.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public abstract class PushReceiver extends WakefulBroadcastReceiver {

    public PushReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), this.getServiceClassName())));
        // -1 is Activity.RESULT_OK, which reports the broadcast as handled.
        this.setResultCode(-1);
    }

    public abstract String getServiceClassName();

}
