package com.talvario.drivewell.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.Locale;

/**
 * Bluetooth LE scan callback for devices before Android L.
 * <p/>
 * Reports devices whose scan record matches the expected pattern.
 */
@Deprecated
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {

    /**
     * The log tag value differs from the class name.
     */
    final String tag = "Bt4ScanCallback";
    private final byte[] pattern;
    private final ScanResultListener listener;

    public LegacyScanCallback(ScanResultListener l, byte p[]) {
        pattern = p;
        listener = l;
    }

    @Override
    public final void onLeScan(BluetoothDevice d, int rssi, byte[] scanRecord) {
        String message = "";
        String messageAscii = "";

        // Builds hex and ASCII dumps of the record; they are not used after the loop.
        for (int i = 0; i < scanRecord.length; i++) {
            message += String.format(Locale.US, " %02X", scanRecord[i]);

            // ASCII-HEX table start '0' '1' .. '9' ':' ';' '<' '=' '>' '?' '@' 'A' ...
            if (scanRecord[i] >= '0' && scanRecord[i] < 'z') {
                // Appends the byte's decimal value, not the character itself.
                messageAscii += (int) scanRecord[i];
            } else {
                messageAscii +=  ".";
            }
        }

        // compare 15 bytes of the scan record, starting at offset 9, with the pattern
        boolean match = scanRecord.length >= 9 + 15 && pattern.length >= 15;
        for (int i = 0; match && i < 15; i++) {
            if (scanRecord[9 + i] != pattern[i]) {
                match = false;
                break;
            }
        }

        if (match) {
            listener.onDeviceFound(d, scanRecord);
        }
    }
}
