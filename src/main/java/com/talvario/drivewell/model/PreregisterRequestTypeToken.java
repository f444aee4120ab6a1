/*
 * Supplies the PreregisterRequest type that PreregisterTask passes as its post type; the account
 * manager reference is only stored.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.PreregisterRequest;
import com.google.gson.reflect.TypeToken;

final class PreregisterRequestTypeToken extends TypeToken<PreregisterRequest> {
    final AccountManager accountManager;

    PreregisterRequestTypeToken(AccountManager accountManager) {
        super();
        this.accountManager = accountManager;
    }
}
