package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Profile;
import com.google.gson.b.a;

/**
 * Generic argument for Profile JSON used by AccountManager.
 */
final class ProfileType extends a<Profile> {
    final AccountManager owner;

    ProfileType(AccountManager owner) {
        this.owner = owner;
    }
}
