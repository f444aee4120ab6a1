/*
 * Sends a profile photo request as a POST to /mobile/v3/update_profile and hands a successful
 * reply to the account manager's updateProfilePhoto. That call happens on the worker thread in
 * onResponse, before the base class delivers the result to the bus and the callback on the UI
 * thread.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.ProfilePhotoRequest;
import com.talvario.drivewell.model.types.ProfilePhotoResponse;

final class SetProfilePhotoTask extends AppServerAsyncTask {

    final AccountManager manager;

    public SetProfilePhotoTask(AccountManager accountManager, ProfilePhotoRequest profilePhotoRequest, Callback callback, ModelHost environment) {
        super(HttpMethod.POST, "/mobile/v3/update_profile", profilePhotoRequest, (new ProfilePhotoRequestType(accountManager)).getType(),
                (new ProfilePhotoResponseType(accountManager)).getType(), callback,
                "SetProfilePhotoTask", environment);
        this.manager = accountManager;
    }

    @Override
    protected final void onResponse(AppServerResponse response) {
        // The raw base type passes an AppServerResponse, which is cast here to
        // ProfilePhotoResponse to match the response type given to the constructor.
        handleProfilePhoto((ProfilePhotoResponse) response);
    }

    private void handleProfilePhoto(ProfilePhotoResponse response) {
        if (response.isSuccess) {
            this.manager.updateProfilePhoto(response);
        }

    }
}
