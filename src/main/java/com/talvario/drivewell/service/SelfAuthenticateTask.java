/*
 * Registers the given profile with the app server and stores what comes back. The base task sends
 * the profile serialized through the Profile type token and parses the reply as a
 * LoginRegisterResponse. handleResponse then writes the user id, profile JSON and first name into
 * the shared preferences, while handleError only logs the code.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.common.LoginRegisterResponse;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.Profile;
import com.talvario.drivewell.common.StringUtils;

import java.lang.reflect.Type;

public final class SelfAuthenticateTask extends AppServerTask {
    final Context context;

    public SelfAuthenticateTask(Profile profile, Context context, SharedPreferences prefs) {
        super(context, prefs, profile, new ProfileTypeToken().getType(), new LoginRegisterResponseTypeToken().getType(), null, null);
        this.context = context;
    }

    @Override
    final String getPath() {
        return "/mobile/v3/register";
    }

    @Override
    final void handleError(int responseCode) {
        CLog.w("AppServerSelfAuthenticateTask", "handleNetworkError code=" + responseCode);
    }

    @Override
    final NetworkResultStatus handleResponse(Object responseData) {
        return applyAuthResponse((LoginRegisterResponse)responseData);
    }

    /**
     * Returns SUCCESS once the edits are queued; any exception, such as a null response or null
     * profile, is logged as LOCAL_FAILURE and, because apply comes last, none of the edits are
     * written.
     */
    private NetworkResultStatus applyAuthResponse(LoginRegisterResponse response) {
        NetworkResultStatus result;

        try {
            Type profileType = (new SelfAuthProfileTypeToken(this)).getType();
            SharedPreferences.Editor editor = this.prefs.edit();
            // A null or empty user id leaves any stored user_id unchanged.
            if (response.userID != null && !response.userID.isEmpty()) {
                editor.putString("user_id", response.userID);
                CLog.i("AppServerSelfAuthenticateTask", "self-auth user=" + StringUtils.getShortenedString(response.userID));
            }

            // The profile JSON is rewritten on every successful reply, but a null first name keeps
            // the previously stored one.
            editor.putString("com.talvario.drivewell.PROFILE_JSON", DriveWellConfiguration.toJson(response.profile, profileType));
            if (response.profile.firstName != null) {
                editor.putString("com.talvario.drivewell.PROFILE_FIRST_NAME", response.profile.firstName);
            }

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background without reporting a result.
            editor.apply();
            result = NetworkResultStatus.SUCCESS;
        } catch (Exception e) {
            CLog.e("AppServerSelfAuthenticateTask", "Exception", e);
            result = NetworkResultStatus.LOCAL_FAILURE;
        }
        return result;
    }
}
