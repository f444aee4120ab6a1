/*
 * Fetches the user's badges with a bodyless GET to /mobile/v3/get_badges. On a successful reply it
 * stores the reply as JSON under the PROFILE_BADGES key, which LoadBadgesRunnable reads back and
 * posts to the bus.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.BadgesResponse;
import com.talvario.drivewell.model.types.Callback;

final class GetBadgesTask extends AppServerAsyncTask {
    final AccountManager accountManager;

    public GetBadgesTask(final AccountManager accountManager, final Callback callback, final ModelHost modelHost) {
        super(HttpMethod.GET, "/mobile/v3/get_badges", null, null, new BadgesResponseType(accountManager).getType(), callback, "GetBadgesTask", modelHost);
        this.accountManager = accountManager;
    }

    private void handleBadgesResponse(final BadgesResponse badgesResponse) {
        // Unsuccessful replies are not written, so any badges stored earlier stay in place.
        if (badgesResponse.isSuccess) {
            accountManager.writeJson("GetBadgesTask", "com.talvario.drivewell.PROFILE_BADGES", badgesResponse, new BadgesCacheType(this).getType());
        }
    }

    @Override
    protected final void onResponse(final AppServerResponse appServerResponse) {
        handleBadgesResponse((BadgesResponse)appServerResponse);
    }
}
