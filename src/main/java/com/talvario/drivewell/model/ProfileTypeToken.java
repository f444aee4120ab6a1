/*
 * Gives LoadProfileTask the Profile type for readJson; the task reference is only stored.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Profile;
import com.google.gson.reflect.TypeToken;

final class ProfileTypeToken extends TypeToken<Profile> {
    final LoadProfileTask task;

    ProfileTypeToken(LoadProfileTask task) {
        super();
        this.task = task;
    }
}
