/*
 * Gson type token for DeviceSettingsRequest; its constructor ignores the owner argument.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.DeviceSettingsRequest;
import com.google.gson.reflect.TypeToken;

final class DeviceSettingsRequestToken extends TypeToken<DeviceSettingsRequest> {
    DeviceSettingsRequestToken(UploadManager owner) {
    }
}
