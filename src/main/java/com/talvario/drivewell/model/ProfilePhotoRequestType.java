/*
 * Captures ProfilePhotoRequest as a Gson TypeToken, so getType() can describe the request body.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.ProfilePhotoRequest;
import com.google.gson.reflect.TypeToken;

final class ProfilePhotoRequestType extends TypeToken<ProfilePhotoRequest> {
    final AccountManager owner;

    ProfilePhotoRequestType(AccountManager sm) {
        owner = sm;
    }
}
