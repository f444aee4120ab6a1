/*
 * Supplies Profile as the response type of PushInitialLocationTask; the account manager reference
 * is only stored.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Profile;
import com.google.gson.reflect.TypeToken;

final class ProfileUpdateTypeToken extends TypeToken<Profile> {
    final AccountManager accountManager;

    ProfileUpdateTypeToken(AccountManager accountManager) {
        super();
        this.accountManager = accountManager;
    }
}
