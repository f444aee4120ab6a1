/*
 * Gson type token for BadgesResponse that GetBadgesTask passes so the get_badges reply is decoded
 * into it.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.BadgesResponse;
import com.google.gson.reflect.TypeToken;

final class BadgesResponseType extends TypeToken<BadgesResponse> {
    final AccountManager accountManager;

    BadgesResponseType(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
}
