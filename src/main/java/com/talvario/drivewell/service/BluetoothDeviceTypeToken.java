package com.talvario.drivewell.service;

import com.google.gson.reflect.TypeToken;

/**
 * class for declaring the generic GSON type of the middle level specific type
 */
final class BluetoothDeviceTypeToken extends
        TypeToken<BluetoothDeviceTuple> {
    /**
     * Stored only; Gson reads the type from the generic superclass argument.
     */
    final DriveManager driveManager;

    BluetoothDeviceTypeToken(DriveManager driveManager) {
        super();
        this.driveManager = driveManager;
    }
}
