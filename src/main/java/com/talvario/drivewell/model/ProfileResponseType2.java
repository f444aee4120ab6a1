package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Profile;
import com.google.gson.b.a;

/**
 * Type token used to parse the get_profile reply.
 */
final class ProfileResponseType2 extends a<Profile> {
    final AccountManager accountManager;

    ProfileResponseType2(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
}
