/*
 * Receives Bluetooth LE scan results, recognises vehicle tags by a fixed 15-byte pattern in the
 * advertising record, and reports each match to VehicleTagsManager.onTagScanned with a button flag
 * and the reconnect setting fixed at construction.
 */
package com.talvario.drivewell.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Locale;

final class BleScanCallback implements BluetoothAdapter.LeScanCallback {
    final VehicleTagsManager deviceManager;
    /**
     * Passed unchanged to every onTagScanned call made by this callback.
     */
    final boolean reconnect;

    BleScanCallback(final VehicleTagsManager deviceManager, final boolean reconnect) {
        this.deviceManager = deviceManager;
        this.reconnect = reconnect;
    }
    
    @Override
    public final void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
        boolean hasButton = false;
        // Printable and hex dumps of the scan record; not used further
        String printable = "";
        String hex = "";
        for (int n = 0; n < scanRecord.length; n++) {
            hex = hex + String.format(" %02X", scanRecord[n]);
            if (scanRecord[n] >= 48 && scanRecord[n] < 122) {
                printable = printable + (int) scanRecord[n];
            }
            else {
                printable = printable + ".";
            }
        }
        // A tag is recognised by the 15 bytes of the record starting at offset 9
        int i = 0;
        int matches;
        // Compares scanRecord[9..23] with serviceUuid[0..14]; the first mismatch sets matches to 0
        // and reaching i == 15 sets it to 1. The checks read indexes up to 24, so the record must
        // hold at least 25 bytes.
        while (true) {
            if (i >= 15) {
                matches = 1;
                break;
            }
            if (scanRecord[i + 9] != VehicleTagsManager.serviceUuid[i]) {
                matches = 0;
                break;
            }
            ++i;
        }
        if (matches != 0) {
            // Lower-cased under Locale.US so one address gives the same string on any device
            // locale.
            final String address = bluetoothDevice.getAddress().toLowerCase(Locale.US);
            // Byte 24, just past the matched pattern, sets the button flag; the comparison is with
            // a signed byte value.
            if (scanRecord[24] == -107) {
                hasButton = true;
            }
            deviceManager.onTagScanned(address, hasButton, this.reconnect);
        }
    }
}
