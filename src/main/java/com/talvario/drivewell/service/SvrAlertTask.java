/*
 * Posts a stolen-vehicle alert to the app server, with the base task serializing it through the
 * SVRAlert type token.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.SVRAlert;

public final class SvrAlertTask extends AppServerTask {
    public SvrAlertTask(SVRAlert alert, Context context, SharedPreferences prefs) {
        super(context, prefs, alert, new SvrAlertTypeToken().getType(), null, null, null);
    }

    @Override
    final String getPath() {
        return "/mobile/v3/stolen_vehicle_alert";
    }

    /**
     * Error codes get no handling or logging in this task.
     */
    @Override
    final void handleError(int responseCode) {
        /* Empty */
    }

    /**
     * Whatever comes back is cast to Void and treated as a successful send.
     */
    @Override
    final NetworkResultStatus handleResponse(Object responseData) {
        return success((Void)responseData);
    }

    private NetworkResultStatus success(Void unused) {
        return NetworkResultStatus.SUCCESS;
    }
}
