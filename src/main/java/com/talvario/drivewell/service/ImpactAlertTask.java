/*
 * Sends an impact alert to the app server at the impact-alert path, with the base task serializing
 * it through the ImpactAlert type token.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.common.ImpactAlert;
import com.talvario.drivewell.common.NetworkResultStatus;

public final class ImpactAlertTask extends AppServerTask {
    public ImpactAlertTask(ImpactAlert impactAlert, Context context, SyncedClock clock, SharedPreferences prefs) {
        super(context, prefs, impactAlert, new ImpactAlertTypeToken().getType(), null, null, null);
    }

    @Override
    final String getPath() {
        return "/mobile/v3/impact_alert";
    }

    /**
     * Error codes are ignored here; this class neither logs nor retries them.
     */
    @Override
    final void handleError(int responseCode) {
        /* Empty */
    }

    /**
     * Any reply counts as success; the cast to Void throws ClassCastException if non-null data of
     * another type arrives.
     */
    @Override
    final NetworkResultStatus handleResponse(Object responseData) {
        return success((Void)responseData);
    }

    private NetworkResultStatus success(Void unused) {
        return NetworkResultStatus.SUCCESS;
    }
}
