package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.UserSummaryResponse;
import com.google.gson.b.a;

/**
 * Type token used to parse the get_user_summary reply.
 */
final class UserSummaryResponseType extends a<UserSummaryResponse> {
    final AccountManager accountManager;

    UserSummaryResponseType(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
}
