package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.UserSummary;
import com.google.gson.b.a;

/**
 * Type token for UserSummary, used when writing the summary to storage.
 */
final class UserSummaryCacheType extends a<UserSummary> {
    final GetUserSummaryTask getUserSummaryTask;

    UserSummaryCacheType(final GetUserSummaryTask getUserSummaryTask) {
        this.getUserSummaryTask = getUserSummaryTask;
    }
}
