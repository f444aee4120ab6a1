/*
 * Gson type token for Profile that GetProfileTask passes so the get_profile reply is decoded into
 * it.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Profile;
import com.google.gson.reflect.TypeToken;

final class ProfileResponseType2 extends TypeToken<Profile> {
    final AccountManager accountManager;

    ProfileResponseType2(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
}
