/*
 * Checked exception carrying only a message, thrown when a Bluetooth check is aborted.
 */
package com.talvario.drivewell.service;

public class BluetoothCheckAbortedException extends Exception {
    public BluetoothCheckAbortedException(String message) {
        super(message);
    }
}
