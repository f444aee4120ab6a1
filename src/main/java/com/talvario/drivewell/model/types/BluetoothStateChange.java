package com.talvario.drivewell.model.types;

/**
 * This enum represents the 2 Bluetooth state changes.
 */
public enum BluetoothStateChange {
	ON,
	OFF
}
