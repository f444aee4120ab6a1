/*
 * Fetches driving tips with a bodyless GET to /mobile/v3/get_tips. On a successful reply it stores
 * the reply as JSON under the DRIVING_TIPS_JSON key, which LoadDrivingTipsRunnable reads back and
 * posts to the bus.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.DrivingTips;

final class GetDrivingTipsTask extends AppServerAsyncTask {
    final AccountManager accountManager;

    public GetDrivingTipsTask(final AccountManager accountManager, final Callback callback, final ModelHost modelHost) {
        super(HttpMethod.GET, "/mobile/v3/get_tips", null, null, new DrivingTipsResponseType(accountManager).getType(), callback, "GetDrivingTipsTask", modelHost);
        this.accountManager = accountManager;
    }

    private void handleTipsResponse(final DrivingTips drivingTips) {
        // Unsuccessful replies are not written, so any tips stored earlier stay in place.
        if (drivingTips.isSuccess) {
            accountManager.writeJson("GetDrivingTipsTask", "com.talvario.drivewell.DRIVING_TIPS_JSON", drivingTips, new DrivingTipsCacheType(this).getType());
        }
    }

    @Override
    protected final void onResponse(final AppServerResponse appServerResponse) {
        handleTipsResponse((DrivingTips)appServerResponse);
    }
}
