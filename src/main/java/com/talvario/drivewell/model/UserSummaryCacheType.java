/*
 * Gson type token for UserSummary that GetUserSummaryTask uses when writing a successful summary
 * reply to its JSON cache.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.UserSummary;
import com.google.gson.reflect.TypeToken;

final class UserSummaryCacheType extends TypeToken<UserSummary> {
    final GetUserSummaryTask getUserSummaryTask;

    UserSummaryCacheType(final GetUserSummaryTask getUserSummaryTask) {
        this.getUserSummaryTask = getUserSummaryTask;
    }
}
