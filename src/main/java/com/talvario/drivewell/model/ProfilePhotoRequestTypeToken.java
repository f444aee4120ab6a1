/*
 * Gson type token for ProfilePhotoRequest; it keeps a reference to the AppServerAsyncTask passed
 * in.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.ProfilePhotoRequest;
import com.google.gson.reflect.TypeToken;

final class ProfilePhotoRequestTypeToken extends TypeToken<ProfilePhotoRequest> {
    final AppServerAsyncTask task;

    ProfilePhotoRequestTypeToken(AppServerAsyncTask task) {
        super();
        this.task = task;
    }
}
