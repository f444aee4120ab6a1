package com.talvario.drivewell.service;

import com.google.gson.reflect.TypeToken;

/**
 * class for declaring the generic GSON type of the middle level specific type
 */
final class UserActivityTypeToken extends
        TypeToken<UserActivityTuple> {
    /**
     * The field is only stored; the token type comes from the generic argument.
     */
    final DriveManager driveManager;

    UserActivityTypeToken(DriveManager driveManager) {
        super();
        this.driveManager = driveManager;
    }
}
