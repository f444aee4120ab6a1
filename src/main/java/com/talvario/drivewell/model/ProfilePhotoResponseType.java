/*
 * Captures ProfilePhotoResponse as a Gson TypeToken, so getType() can describe the response body.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.ProfilePhotoResponse;
import com.google.gson.reflect.TypeToken;

final class ProfilePhotoResponseType extends TypeToken<ProfilePhotoResponse> {
    final AccountManager owner;

    ProfilePhotoResponseType(AccountManager sm) {
        owner = sm;
    }
}
