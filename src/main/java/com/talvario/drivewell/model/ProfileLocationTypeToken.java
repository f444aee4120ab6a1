/*
 * Supplies the ProfileLocation post type for PushInitialLocationTask; since it is not Profile, the
 * base class uses the host Gson.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.ProfileLocation;
import com.google.gson.reflect.TypeToken;

final class ProfileLocationTypeToken extends TypeToken<ProfileLocation> {
    final AccountManager accountManager;

    ProfileLocationTypeToken(AccountManager accountManager) {
        super();
        this.accountManager = accountManager;
    }
}
