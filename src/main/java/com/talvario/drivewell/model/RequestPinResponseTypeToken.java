/*
 * Supplies the RequestPinResponse type that RequestPinTask uses to parse replies; the account
 * manager reference is only stored.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.RequestPinResponse;
import com.google.gson.reflect.TypeToken;

final class RequestPinResponseTypeToken extends TypeToken<RequestPinResponse> {
    final AccountManager accountManager;

    RequestPinResponseTypeToken(AccountManager accountManager) {
        super();
        this.accountManager = accountManager;
    }
}
