/*
 * Gson type token for DeauthorizeDeviceResponse that DeauthorizeDeviceTask passes so the
 * deauthorize reply is decoded into it.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.DeauthorizeDeviceResponse;
import com.google.gson.reflect.TypeToken;

final class DeauthorizeDeviceResponseType extends TypeToken<DeauthorizeDeviceResponse> {
    final AccountManager accountManager;

    DeauthorizeDeviceResponseType(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
}
