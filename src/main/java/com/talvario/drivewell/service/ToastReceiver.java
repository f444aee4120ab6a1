/*
 * Turns local "make toast" broadcasts into toasts through TelematicsManager.makeToast. Requests
 * marked foreground-only are dropped while the manager's foreground flag is false.
 */
package com.talvario.drivewell.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvario.drivewell.api.IntentResolver;

final class ToastReceiver extends BroadcastReceiver {
    final TelematicsManager owner;

    ToastReceiver(TelematicsManager owner_) {
        owner = owner_;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The action is compared with its qualified name, which matches the filter registered in
        // onCreate. Any other action is only logged.
        if (action.equals(IntentResolver.qualifyAction(owner.context, "action.MAKE_TOAST"))) {
            String msg = intent.getStringExtra("msg");
            // The extra defaults to false when absent, so unmarked requests always reach
            // makeToast.
            final Boolean bfg = intent.getBooleanExtra("EXTRA_TOAST_FOREGROUND_ONLY", false);
            if (Boolean.valueOf(bfg)) {
                if (owner.foreground)
                    owner.makeToast(msg, false);
            } else {
                owner.makeToast(msg, false);
            }
        }
        else {
            CLog.w(LOG, "received unknown action " + action);
        }
    }
    final private static String LOG = "TelematicsManager";
}
