/*
 * Supplies Profile as RegisterTask's post type, which makes the base class build its
 * profile-specific Gson.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Profile;
import com.google.gson.reflect.TypeToken;

final class RegisterProfileTypeToken extends TypeToken<Profile> {
    final AccountManager accountManager;

    RegisterProfileTypeToken(AccountManager accountManager) {
        super();
        this.accountManager = accountManager;
    }
}
