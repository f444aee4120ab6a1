package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.DeauthorizeDeviceRequest;
import com.google.gson.b.a;

/**
 * Type token used to serialize the deauthorize request.
 */
final class DeauthorizeDeviceRequestType extends a<DeauthorizeDeviceRequest> {
    final AccountManager accountManager;

    DeauthorizeDeviceRequestType(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
}
