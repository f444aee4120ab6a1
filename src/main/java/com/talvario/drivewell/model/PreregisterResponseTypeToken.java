/*
 * Supplies the PreregisterResponse type that PreregisterTask uses to parse replies; the account
 * manager reference is only stored.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.PreregisterResponse;
import com.google.gson.reflect.TypeToken;

final class PreregisterResponseTypeToken extends TypeToken<PreregisterResponse> {
    final AccountManager accountManager;

    PreregisterResponseTypeToken(AccountManager accountManager) {
        super();
        this.accountManager = accountManager;
    }
}
