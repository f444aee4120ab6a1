/*
 * Gson TypeToken for a Profile received as a response body, read through getType().
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Profile;
import com.google.gson.reflect.TypeToken;

final class ProfileResponseType extends TypeToken<Profile> {
    final AccountManager owner;

    ProfileResponseType(AccountManager sm) {
        owner = sm;
    }
}
