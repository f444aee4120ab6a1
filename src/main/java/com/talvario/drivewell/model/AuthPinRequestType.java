/*
 * Gson type token for AuthPinRequest; subclassing TypeToken lets getType() return that class,
 * which AuthPinTask uses to encode the request.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AuthPinRequest;
import com.google.gson.reflect.TypeToken;

final class AuthPinRequestType extends TypeToken<AuthPinRequest> {
    final AccountManager accountManager;

    AuthPinRequestType(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
}
