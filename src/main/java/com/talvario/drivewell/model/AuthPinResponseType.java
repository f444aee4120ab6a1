/*
 * Gson type token for AuthPinResponse; AuthPinTask passes its getType() so the login reply is
 * decoded into that class.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AuthPinResponse;
import com.google.gson.reflect.TypeToken;

final class AuthPinResponseType extends TypeToken<AuthPinResponse> {
    final AccountManager accountManager;

    AuthPinResponseType(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
}
