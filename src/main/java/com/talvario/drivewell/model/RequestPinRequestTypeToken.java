/*
 * Supplies the RequestPinRequest type that RequestPinTask passes as its post type; the account
 * manager reference is only stored.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.RequestPinRequest;
import com.google.gson.reflect.TypeToken;

final class RequestPinRequestTypeToken extends TypeToken<RequestPinRequest> {
    final AccountManager accountManager;

    RequestPinRequestTypeToken(AccountManager accountManager) {
        super();
        this.accountManager = accountManager;
    }
}
