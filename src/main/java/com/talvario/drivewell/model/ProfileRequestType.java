/*
 * Gson TypeToken for a Profile sent as a request body, read through getType().
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Profile;
import com.google.gson.reflect.TypeToken;

final class ProfileRequestType extends TypeToken<Profile> {
    final AccountManager owner;

    ProfileRequestType(AccountManager sm) {
        owner = sm;
    }
}
