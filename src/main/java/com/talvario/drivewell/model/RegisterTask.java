/*
 * Registers an account by POSTing a Profile to /mobile/v3/register and parsing a RegisterResponse.
 * A Profile body makes the base class build its custom Gson, so both directions use underscore
 * field names. The reply reaches callers only through the bus and the callback.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.RegisterResponse;

final class RegisterTask extends AppServerAsyncTask<Profile, RegisterResponse> {

    final AccountManager manager;

    RegisterTask(AccountManager accountManager, Profile profile, Callback callback, ModelHost environment) {
        super(HttpMethod.POST, "/mobile/v3/register", profile, new RegisterProfileTypeToken(accountManager).getType(),
                (new RegisterResponseTypeToken(accountManager)).getType(), callback, "RegisterTask", environment);
        this.manager = accountManager;
    }
}
