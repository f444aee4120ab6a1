/*
 * Supplies the RegisterResponse type that RegisterTask uses to parse replies; the account manager
 * reference is only stored.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.RegisterResponse;
import com.google.gson.reflect.TypeToken;

final class RegisterResponseTypeToken extends TypeToken<RegisterResponse> {
    final AccountManager accountManager;

    RegisterResponseTypeToken(AccountManager accountManager) {
        super();
        this.accountManager = accountManager;
    }
}
