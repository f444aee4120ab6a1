/*
 * Posts a profile location to /mobile/v3/update_profile and parses the reply as a Profile. When
 * the reply succeeded, it records a preference flag saying the initial location was pushed and
 * announces PUSHED_INITIAL_LOCATION on the bus, both on the worker thread inside onResponse.
 * Because the post type is ProfileLocation rather than Profile, the base class serializes with the
 * host's shared Gson.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppEvent;
import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.ProfileLocation;

final class PushInitialLocationTask extends AppServerAsyncTask {

    final AccountManager manager;

    public PushInitialLocationTask(AccountManager accountManager, ProfileLocation location, Callback callback, ModelHost environment) {
        super(HttpMethod.POST, "/mobile/v3/update_profile", location, (new ProfileLocationTypeToken(accountManager)).getType(),
                (new ProfileUpdateTypeToken(accountManager)).getType(), callback,
                "PushInitialLocationTask", environment);
        this.manager = accountManager;
    }

    @Override
    protected final void onResponse(AppServerResponse response) {
        handleProfile((Profile) response);
    }

    private void handleProfile(Profile profile) {
        if (profile.isSuccess) {
            this.manager.storeBoolean("com.talvario.drivewell.PREF_PUSHED_INITIAL_LOCATION", true, "PushInitialLocationTask");
            BusProvider.getBus().post(AppEvent.PUSHED_INITIAL_LOCATION);
        }
    }
}
