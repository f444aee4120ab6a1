package com.talvario.drivewell.service;

import com.talvario.drivewell.common.WiFiScanList;
import com.google.gson.reflect.TypeToken;

/**
 * class for declaring the generic GSON type of the middle level specific type
 */
final class WiFiScanTypeToken extends
        TypeToken<WiFiScanList> {
    /**
     * Kept only; the token works through its generic argument, and the field is never read.
     */
    @SuppressWarnings("unused")
	final DriveManager driveManager;

    WiFiScanTypeToken(DriveManager driveManager) {
        super();
        this.driveManager = driveManager;
    }
}
