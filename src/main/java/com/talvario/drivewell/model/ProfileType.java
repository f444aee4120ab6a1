/*
 * Gson TypeToken capturing the Profile type; the AccountManager reference it holds is not read
 * here.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Profile;
import com.google.gson.reflect.TypeToken;

final class ProfileType extends TypeToken<Profile> {
    final AccountManager owner;

    ProfileType(AccountManager owner) {
        this.owner = owner;
    }
}
