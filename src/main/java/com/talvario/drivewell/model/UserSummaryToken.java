package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.UserSummary;
import com.google.gson.reflect.TypeToken;

/**
 * Captures UserSummary as a Gson TypeToken and keeps the AccountManager passed to its constructor.
 */
final class UserSummaryToken extends TypeToken<UserSummary>
{
    final AccountManager store;
    
    UserSummaryToken(final AccountManager a_store) {
        super();
        this.store = a_store;
    }
}
