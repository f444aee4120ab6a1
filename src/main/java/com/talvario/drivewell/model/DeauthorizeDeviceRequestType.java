/*
 * Gson type token for DeauthorizeDeviceRequest that DeauthorizeDeviceTask passes as the encoding
 * type of its POST body.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.DeauthorizeDeviceRequest;
import com.google.gson.reflect.TypeToken;

final class DeauthorizeDeviceRequestType extends TypeToken<DeauthorizeDeviceRequest> {
    final AccountManager accountManager;

    DeauthorizeDeviceRequestType(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
}
