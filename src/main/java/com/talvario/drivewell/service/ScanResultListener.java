/*
 * Callback that receives each found Bluetooth device together with its raw scan record bytes.
 */
package com.talvario.drivewell.service;

import android.bluetooth.BluetoothDevice;

public interface ScanResultListener {
    void onDeviceFound(BluetoothDevice device, byte[] scanRecord);
}
