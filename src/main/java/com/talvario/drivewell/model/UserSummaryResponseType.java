/*
 * Gson type token for UserSummaryResponse that GetUserSummaryTask passes so the get_user_summary
 * reply is decoded into it.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.UserSummaryResponse;
import com.google.gson.reflect.TypeToken;

final class UserSummaryResponseType extends TypeToken<UserSummaryResponse> {
    final AccountManager accountManager;

    UserSummaryResponseType(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
}
