/*
 * Fetches the user summary with a bodyless GET to /mobile/v3/get_user_summary and applies a
 * successful reply in two places. One is the persisted JSON plus the customer and competition
 * flags; the other is the in-memory copy on AccountManager, which is then announced on the event
 * bus. Unsuccessful replies change neither.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.UserSummaryResponse;

/**
 * Gets the user summary; the finished reply updates memory and the bus on the UI thread, and the
 * response updates storage and mode flags in the background.
 */
final class GetUserSummaryTask extends AppServerAsyncTask {
    final AccountManager accountManager;

    public GetUserSummaryTask(final AccountManager accountManager, final ModelHost modelHost, final Callback callback) {
        super(HttpMethod.GET, "/mobile/v3/get_user_summary", null, null, new UserSummaryResponseType(accountManager).getType(), callback, "GetUserSummary", modelHost);
        this.accountManager = accountManager;
    }

    private void cacheSummary(final UserSummaryResponse userSummaryResponse) {
        // The held summary is replaced and posted only when it differs by equals, so a repeated
        // identical reply raises no new bus event; a null held copy always counts as different.
        if (userSummaryResponse.isSuccess && (accountManager.userSummary == null || !accountManager.userSummary.equals(userSummaryResponse))) {
            accountManager.userSummary = userSummaryResponse;
            BusProvider.getBus().post(accountManager.userSummary);
        }
    }

    private void handleSummaryResponse(final UserSummaryResponse userSummaryResponse) {
        if (userSummaryResponse.isSuccess) {
            // Stored under USER_SUMMARY_JSON with the UserSummary token before the mode flags are
            // set from the same reply.
            accountManager.writeJson("GetUserSummary", "com.talvario.drivewell.USER_SUMMARY_JSON", userSummaryResponse, new UserSummaryCacheType(this).getType());
            accountManager.setCustomerMode(userSummaryResponse.customerMode);
            accountManager.setCompetitionActive(userSummaryResponse.competitionMode);
        }
    }

    @Override
    protected final void onFinished(final AppServerResponse appServerResponse) {
        cacheSummary((UserSummaryResponse)appServerResponse);
    }

    @Override
    protected final void onResponse(final AppServerResponse appServerResponse) {
        handleSummaryResponse((UserSummaryResponse)appServerResponse);
    }
}
