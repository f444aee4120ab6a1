/*
 * Posts a profile to the update-profile endpoint, with Profile as both the request and the
 * response type. On a successful reply it saves the returned profile through the account manager,
 * and it stores nothing for a failed reply.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Profile;

final class SetProfileTask extends AppServerAsyncTask {
    final AccountManager owner;
    /**
     * The email is captured from the profile at construction and used when the server reply leaves
     * the email out.
     */
    final String email;

    public SetProfileTask(AccountManager accountManager, Profile profile, Callback callback, ModelHost model) {
        super(HttpMethod.POST, "/mobile/v3/update_profile", profile,
                new ProfileRequestType(accountManager).getType(),
                new ProfileResponseType(accountManager).getType(),
                callback, "SetProfileTask", model);
        owner = accountManager;
        email = profile.email;
    }

    @Override
    protected final void onResponse(AppServerResponse response) {
        // The cast relies on the response type passed to the superclass being Profile.
        Profile profile = (Profile) response;
        handleProfile(profile);
    }

    private void handleProfile(Profile profile) {
        // Only successful replies are saved; for any other reply nothing is saved or updated here.
        if (profile.isSuccess) {
            // the server may omit the email; fall back to the one that was sent
            if (profile.email == null) {
                owner.setUserEmail(email);
                profile.email = email;
            }
            owner.saveProfile(profile);
        }
    }
}
