/*
 * Posts a panic-button alert to the app server, with the base task serializing it through the
 * PanicAlert type token.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.PanicAlert;

public final class PanicAlertTask extends AppServerTask {
    public PanicAlertTask(PanicAlert panicAlert, Context context, SyncedClock clock, SharedPreferences prefs) {
        super(context, prefs, panicAlert, new PanicAlertTypeToken().getType(), null, null, null);
    }

    @Override
    final String getPath() {
        return "/mobile/v3/panic_button_alert";
    }

    /**
     * No handling for error codes; the status is left to the base task.
     */
    @Override
    final void handleError(int responseCode) {
        /* Empty */
    }

    /**
     * The reply carries no data used here, so it is cast to Void and reported as success.
     */
    @Override
    final NetworkResultStatus handleResponse(Object responseData) {
        return success((Void)responseData);
    }

    private NetworkResultStatus success(Void unused) {
        return NetworkResultStatus.SUCCESS;
    }
}
