/*
 * Gson type token for Profile, keeping a reference to the AppServerAsyncTask passed in.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Profile;
import com.google.gson.reflect.TypeToken;

final class ProfileTypeToken2 extends TypeToken<Profile> {
    final AppServerAsyncTask task;
    ProfileTypeToken2(AppServerAsyncTask task) {
        super();
        this.task = task;
    }
}
