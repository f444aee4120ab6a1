package com.talvario.drivewell.service;

import com.google.gson.reflect.TypeToken;

/**
 * class for declaring the generic GSON type of the middle level specific type
 */
final class WiFiInfoTypeToken extends
        TypeToken<WiFiInfoTuple> {
    /**
     * Unused by Gson; the captured type is WiFiInfoTuple.
     */
    final DriveManager driveManager;

    WiFiInfoTypeToken(DriveManager driveManager) {
        super();
        this.driveManager = driveManager;
    }
}
