/*
 * Fetches the profile with a GET to /mobile/v3/get_profile and hands a successful reply to
 * AccountManager.saveProfile; unsuccessful replies are dropped.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Profile;

final class GetProfileTask extends AppServerAsyncTask {
    final AccountManager accountManager;

    public GetProfileTask(final AccountManager accountManager, final Callback callback, final ModelHost modelHost) {
        // ProfileResponseType2 supplies the Profile type the reply is decoded into; the two nulls
        // mean there is no request body.
        super(HttpMethod.GET, "/mobile/v3/get_profile", null, null, new ProfileResponseType2(accountManager).getType(), callback, "GetProfileTask", modelHost);
        this.accountManager = accountManager;
    }
    
    private void handleProfileResponse(final Profile profile) {
        if (profile.isSuccess) {
            accountManager.saveProfile(profile);
        }
    }
    
    @Override
    protected final void onResponse(final AppServerResponse appServerResponse) {
        handleProfileResponse((Profile)appServerResponse);
    }
}
