/*
 * Keeps the push token and device settings in step with the app server. On register, when the host
 * is ready, it may request a new push token, marks settings for resending if the display locale
 * differs from the stored one, and then sends settings if that resend flag is set. A token request
 * runs when forced, when the flag is set, when no token is stored for the current app version, or
 * when the last remote refresh is older than the interval; RegisterPushTask then fetches the token
 * and enqueues a SendDeviceSettingsTask carrying it. The resend flag in shared preferences is the
 * shared state: setters and a locale change raise it, and a successful SendDeviceSettingsTask
 * clears it.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.DeviceSettingsResponse;
import com.talvario.drivewell.model.types.RefreshTokenRequest;
import com.talvario.drivewell.model.util.StringUtils2;
import com.talvario.drivewell.service.CLog;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Uploads info about the user's gyroscope to the app server and handles registration of the push token.
 */
public final class UploadManager extends PreferenceCache {

    /**
     * Equals 10,800,000 ms and is compared against the stored remote refresh time in
     * registerPushToken.
     */
    final long pushRefreshIntervalMs = 3 * 60 * 60 * 1000L; // every three hours
    /**
     * Created lazily on the first registerPushToken call; RegisterPushTask skips token retrieval
     * while it is null.
     */
    GoogleCloudMessaging gcmInstance = null;

	/*
	 * GYROSCOPE
	 * 
	 * Gyroscope is considered to exist if we have at least one sensor of type Sensor.TYPE_GYROSCOPE
	 */
    Boolean hasGyroscope = null;
    /**
     * Read once at construction and compared with the version stored beside the push token to
     * detect app updates.
     */
    final int appVersionCode;

    UploadManager(ModelHost modelHost) {
        super(modelHost);
        this.appVersionCode = environment.getConfiguration().getVersionCode();
    }

    @Override
    final void register() {
        super.register();

        // Nothing is requested or sent while the host is not ready.
        if (environment.isReady()) {
            registerPushToken(false);
            String locale = StringUtils2.getLocale();

            final String prop = "com.talvario.drivewell.DISPLAY_LOCALE";
            // A missing stored locale counts as a change, so the first ready register marks
            // settings for sending.
            if (!environment.getPreferences().contains(prop) ||
                !locale.toString().equals(environment.getPreferences().getString(prop, ""))) {
                storeBoolean("com.talvario.drivewell.IS_SEND_DEVICE_SETTINGS_REQUIRED", true, "DeviceSettingsManager");
                CLog.i("DeviceSettingsManager", "User changed language=" + locale);
            }

            // Runs after the locale check so a language change is sent in this same pass; it does
            // nothing when the flag is clear.
            sendDeviceSettings(null);

        }
    }

    @Subscribe
    public final void onRefreshPushTokenRequest(RefreshTokenRequest request) {
        // Forces a token request regardless of the stored token and refresh time.
        registerPushToken(true);
    }

    @Subscribe
    public final void onAuthStateChange(AuthStateChange state) {
        switch (state) {
            case AUTHENTICATED:
                // Other auth states are ignored.
                registerPushToken(false);
                break;
            default:
                // do nothing
                break;
        }
    }

    private boolean isSendSettingsRequired() {
        final SharedPreferences preferences = environment.getPreferences();
        return preferences.getBoolean("com.talvario.drivewell.IS_SEND_DEVICE_SETTINGS_REQUIRED", false);
    }

    /**
     * Check if the app has push token and if its necessary to re-register it.
     * Re-register to get the new token if app version has changed.
     */
    private void registerPushToken(boolean always) {

        if (gcmInstance == null) {
            gcmInstance = GoogleCloudMessaging.getInstance(environment.getContext());
        }

        // Check if reg id saved
        String registrationId = getStoredPushRegistrationId();
        long lastUpdated =
            environment.getPreferences().getLong("com.talvario.drivewell.PUSH_TOKEN_REMOTE_REFRESH_TIME", 0);

        // Example: with now = 20,000,000 and lastUpdated = 5,000,000, 5,000,000 < 9,200,000, so a
        // request runs; a never-stored time of 0 qualifies for any realistic clock.
        if (always || isSendSettingsRequired() || registrationId == null || lastUpdated < System.currentTimeMillis() - pushRefreshIntervalMs) {
            String pushSenderId = environment.getModelConfiguration().getPushSenderId();
            if (pushSenderId == null) {
                CLog.w("DeviceSettingsManager", "No push token id found in shared preferences");
            } else {
                registerForPush(pushSenderId);
            }
        }
    }

    private String getStoredPushRegistrationId() {
        String reginId =
            environment.getPreferences().getString("com.talvario.drivewell.PREF_PUSH_REGISTRATION_ID", null);

        if (reginId == null) {
            CLog.i("DeviceSettingsManager", "Push registration not found");
        } else {
            // Check if app was updated; if so, clear the registration ID
            int registeredVersion =
                environment.getPreferences().getInt("com.talvario.drivewell.PREF_PUSH_REGISTRATION_VERSION",
                                                    0);
            // A token saved by another app version, or with no version stored (0), is treated as
            // absent.
            if (registeredVersion != appVersionCode) {
                CLog.i("DeviceSettingsManager", "Push registration app version changed, need to re-register");
                reginId = null;
            }
        }

        return reginId;
    }

    private void registerForPush(String pushSenderId) {
        // The three null entries reach doInBackground as params, and registerWithGcm ignores them.
        new RegisterPushTask(this, pushSenderId).execute(new Void[]{null, null, null});
    }

    public final void setPushNewResultsEnabled(boolean enabled) {
        storeBoolean("pref_push_new_results", enabled, "DeviceSettingsManager");
        // The change reaches the server on the next register or sendDeviceSettings call, which
        // sees the raised flag.
        storeBoolean("com.talvario.drivewell.IS_SEND_DEVICE_SETTINGS_REQUIRED", true, "DeviceSettingsManager");
    }

    public final boolean getPushNewResultsEnabled() {
        // Defaults to true when never set, matching the default SendDeviceSettingsTask sends.
        return environment.getPreferences().getBoolean("pref_push_new_results", true);
    }

    public final void setPushFriendRequestsEnabled(boolean enabled) {
        storeBoolean("pref_push_friend_requests", enabled, "DeviceSettingsManager");
        storeBoolean("com.talvario.drivewell.IS_SEND_DEVICE_SETTINGS_REQUIRED", true, "DeviceSettingsManager");
    }

    public final boolean getPushFriendRequestsEnabled() {
        return environment.getPreferences().getBoolean("pref_push_friend_requests", true);
    }

    public final void sendDeviceSettings(Callback<DeviceSettingsResponse> callback) {
        // With the flag clear no task is enqueued and the callback is never invoked.
        if (isSendSettingsRequired()) {
            SendDeviceSettingsTask task = new SendDeviceSettingsTask(this, null, callback, environment);
            environment.getRemoteTaskScheduler().enqueueForced(task, callback);
        }
    }

    final boolean hasGyroscope() {
        // The lookup runs once; the result, including false, is kept for the life of this manager.
        if (hasGyroscope == null) {
            final SensorManager sensorManager =
                (SensorManager) environment.getContext().getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> gyros = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
            // A null or empty sensor list means no gyroscope.
            hasGyroscope = (gyros != null) && (gyros.size() > 0);
        }

        return hasGyroscope;
    }

}
