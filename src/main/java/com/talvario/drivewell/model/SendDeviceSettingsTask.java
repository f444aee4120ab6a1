/*
 * Posts device settings to the update_device_settings endpoint through the AppServerAsyncTask
 * flow, in which onBeforeRequest builds the body and onResponse handles the reply. The body is
 * assembled at send time from current preferences, the configuration's wifi-only flag and the
 * owning UploadManager's gyroscope check, so edits made between enqueueing and running are
 * included. On success the display locale is saved, along with the push token when one was given,
 * and the flag that asks for a resend is cleared.
 */
package com.talvario.drivewell.model;

import android.content.SharedPreferences;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.DeviceSettingsRequest;
import com.talvario.drivewell.model.types.DeviceSettingsResponse;
import com.talvario.drivewell.model.util.StringUtils2;
import com.talvario.drivewell.service.CLog;

/**
 * Sends device specific settings to the app server. This includes the push token, the device gyroscope info,
 * the wifi-only upload setting, and all push settings values.
 */
final class SendDeviceSettingsTask extends AppServerAsyncTask {
    final UploadManager owner;
    final String registrationId;

    SendDeviceSettingsTask(UploadManager owner, String registrationId, Callback callback,
                           ModelHost modelHost) {
        // The two type tokens give the base task its request and response types for JSON
        // conversion.
        super(AppServerAsyncTask.HttpMethod.POST, "/mobile/v3/update_device_settings", null,
              new DeviceSettingsRequestToken(owner).getType(),
              new DeviceSettingsResponseToken(owner).getType(),
              callback, "SendDeviceSettingsTask", modelHost);

        this.owner = owner;
        // May be null, as sendDeviceSettings passes it; then no push token fields are saved on
        // success.
        this.registrationId = registrationId;
    }

    @Override
    protected final void onBeforeRequest() {
        if (!environment.isReady()) {
            // When the host is not ready the task only clears enabled and builds no request body.
            enabled = false;
        } else {
            SharedPreferences preferences = environment.getPreferences();
            // Each push preference defaults to true when never set, matching UploadManager's
            // getters for new results and friend requests.
            boolean requestedNewResults =
                preferences.getBoolean("pref_push_new_results", true);
            boolean requestedFriendRequests =
                preferences.getBoolean("pref_push_friend_requests", true);
            boolean requestedFriendMessages =
                preferences.getBoolean("pref_push_friend_messages", true);
            boolean requestedNewBadges =
                preferences.getBoolean("pref_push_new_badge", true);
            boolean useWifiOnlyForTripUploads =
                environment.getConfiguration().isUploadOnWifiOnly();
            // The owner caches its sensor lookup, so repeated sends query SensorManager once.
            boolean hasGyroscope = owner.hasGyroscope();

            postData = new DeviceSettingsRequest(registrationId,
                                                 requestedNewResults,
                                                 requestedFriendRequests,
                                                 requestedFriendMessages,
                                                 requestedNewBadges,
                                                 useWifiOnlyForTripUploads,
                                                 hasGyroscope);
        }
    }

    @Override
    protected final void onResponse(AppServerResponse response) {
        // Relies on the base task parsing replies with the DeviceSettingsResponse type token
        // passed in the constructor.
        handleResponse((DeviceSettingsResponse) response);
    }

    private void handleResponse(DeviceSettingsResponse response) {
        // A failed response changes nothing, so the resend flag stays set and UploadManager sends
        // again on a later register.
        if (response.isSuccess) {
            // We save the locale and push token & app version so we can check if they changed when we start the app
            SharedPreferences.Editor editor = environment.getPreferences().edit();
            editor.putString("com.talvario.drivewell.DISPLAY_LOCALE", StringUtils2.getLocale());
            if (registrationId != null) {
                // Version and refresh time are stored beside the token; UploadManager ignores the
                // token when the version differs and re-registers once the refresh time is older
                // than its interval.
                editor.putString("com.talvario.drivewell.PREF_PUSH_REGISTRATION_ID", registrationId);
                editor.putInt("com.talvario.drivewell.PREF_PUSH_REGISTRATION_VERSION", owner.appVersionCode);
                editor.putLong("com.talvario.drivewell.PUSH_TOKEN_REMOTE_REFRESH_TIME", System.currentTimeMillis());
                CLog.i("SendDeviceSettingsTask", "saved push token " + StringUtils2.truncate(registrationId));
            }
            // Cleared even when no token was sent, since the settings themselves reached the
            // server.
            editor.putBoolean("com.talvario.drivewell.IS_SEND_DEVICE_SETTINGS_REQUIRED", false);
            // apply writes to disk asynchronously, while the in-memory preferences show the new
            // values at once.
            editor.apply();
        }
    }
}
