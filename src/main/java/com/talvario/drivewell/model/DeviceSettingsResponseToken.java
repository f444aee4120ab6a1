/*
 * Gson type token for DeviceSettingsResponse; its constructor ignores the owner argument.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.DeviceSettingsResponse;
import com.google.gson.reflect.TypeToken;

final class DeviceSettingsResponseToken extends TypeToken<DeviceSettingsResponse> {

    DeviceSettingsResponseToken(UploadManager owner) {
    }
}
