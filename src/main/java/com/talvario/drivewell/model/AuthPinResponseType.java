package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AuthPinResponse;
import com.google.gson.b.a;

/**
 * Type token used to parse the PIN login reply.
 */
final class AuthPinResponseType extends a<AuthPinResponse> {
    final AccountManager accountManager;

    AuthPinResponseType(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
}
