package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AuthPinRequest;
import com.google.gson.b.a;

/**
 * Type token used to serialize the PIN login request.
 */
final class AuthPinRequestType extends a<AuthPinRequest> {
    final AccountManager accountManager;

    AuthPinRequestType(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
}
