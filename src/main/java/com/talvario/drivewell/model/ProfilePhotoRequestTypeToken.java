package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.ProfilePhotoRequest;
import com.google.gson.b.a;

/**
 * Gson type token for ProfilePhotoRequest that keeps a reference to its owning task.
 */
final class ProfilePhotoRequestTypeToken extends a<ProfilePhotoRequest> {
    final AppServerAsyncTask task;

    ProfilePhotoRequestTypeToken(AppServerAsyncTask task) {
        super();
        this.task = task;
    }
}
