package com.talvario.drivewell.model;

import android.os.AsyncTask;

import com.talvario.drivewell.model.util.StringUtils2;
import com.talvario.drivewell.service.CLog;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Fetches a push token off the UI thread, then hands it on the UI thread to
 * SendDeviceSettingsTask.
 */
final class RegisterPushTask extends AsyncTask {
    String pushSenderId;
    final UploadManager owner;
    final String registrationId;

    RegisterPushTask(UploadManager owner, String registrationId) {
        this.owner = owner;
        this.registrationId = registrationId;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return registerWithGcm((Void[]) params);
    }

    @Override
    protected final void onPostExecute(Object obj) {
        sendRegistrationToServer((String) obj);
    }

    @Override
    protected final void onPreExecute() {
        // onPreExecute runs before doInBackground, so pushSenderId is set before getToken reads
        // it. replace drops every "p" in the string, e.g. "p123" becomes "123".
        pushSenderId = registrationId;
        if (pushSenderId.startsWith("p")) {
            pushSenderId = pushSenderId.replace("p", "");
        }
    }

    /**
     * Registers the application with GCM servers asynchronously from a thread other than the UI thread.
     * Post execute calls sendRegistrationToServer to store the registration id in shared preferences and the
     * app server.
     */
    private String registerWithGcm(Void... params) {
        String registrationId = null;

        try {
            // The token is requested only once owner has set gcmInstance. Otherwise the result
            // stays null.
            if (owner.gcmInstance != null) {
                CLog.i("DeviceSettingsManager", "pushSenderId=" + StringUtils2.truncate(pushSenderId, 3));
                registrationId =
                    InstanceID.getInstance(owner.environment.getContext()).getToken(pushSenderId, "GCM");
            } else {
                CLog.w("DeviceSettingsManager", "GCM is null");
            }

        } catch (NullPointerException ex) {
            CLog.e("DeviceSettingsManager", "registerForPushInBackground " + ex.getMessage());
        } catch (IOException ex) {
            // SERVICE_NOT_AVAILABLE is not logged. Every caught failure returns null.
            if (!"SERVICE_NOT_AVAILABLE".equals(ex.getMessage())) {
                CLog.e("DeviceSettingsManager", "registerForPushInBackground " + ex.getMessage());
            }
        }

        return registrationId;
    }

    /**
     * Add push registration id to local shared preferences and send it
     * to app server so it can be used when sending push notifications
     */

    private void sendRegistrationToServer(String registrationId) {
        CLog.i("DeviceSettingsManager", "registerForPushInBackground registrationId=" +
                       StringUtils2.truncate(registrationId));

        // Null or empty means no token was obtained. Nothing is sent, and the stored token and
        // refresh time stay as they were.
        if (registrationId == null || registrationId.isEmpty()) {
            return;
        }

        // Sending with the new id lets handleResponse persist it together with its version and
        // time.
        SendDeviceSettingsTask task = new SendDeviceSettingsTask(owner, registrationId, null, owner.environment);
        owner.environment.getRemoteTaskScheduler().enqueueForced(task, null);
    }
}
