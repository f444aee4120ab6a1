/*
 * Gson type token for Profile that keeps a reference to its SelfAuthenticateTask; used there to
 * serialize the returned profile.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.Profile;
import com.google.gson.reflect.TypeToken;

final class SelfAuthProfileTypeToken extends TypeToken<Profile> {
    final SelfAuthenticateTask outer;

    SelfAuthProfileTypeToken(SelfAuthenticateTask outer) {
        this.outer = outer;
    }
}
