/*
 * Scans for Bluetooth LE advertisements that carry one manufacturer id and data pattern, and
 * reports matches to the ScanCallback given at construction. startScan builds a filter list with a
 * single entry and hands it, the settings and the callback to the platform scanner. stopScan must
 * pass that same callback instance to end the scan, which is why the callback is kept as a field.
 * Both methods go through getScanner, which yields null when there is no adapter, the adapter is
 * disabled or no LE scanner is available; in those cases the call does nothing.
 */
package com.talvario.drivewell.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class Bt5Scanner {
    public final String tag = "Bt5Scanner";
    ScanSettings settings;
    int manufacturerId;
    byte[] manufacturerData;
    android.bluetooth.le.ScanCallback callback;
    Context context;

    public Bt5Scanner(ScanSettings settings, int manufacturerId, byte[] manufacturerData, android.bluetooth.le.ScanCallback callback, Context context) {
        this.settings = settings;
        this.manufacturerId = manufacturerId;
        this.manufacturerData = manufacturerData;
        this.callback = callback;
        this.context = context;
    }

    /**
     * Returns true only when the platform accepted the scan. A missing scanner, a missing
     * fine-location permission and an IllegalStateException from startScan all leave the result
     * false.
     */
    public final boolean startScan() {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setManufacturerData(manufacturerId, manufacturerData);
        ScanFilter filter = builder.build();
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(filter);

        boolean ret = false;
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                CLog.w(tag, "Cannot register: no permissions");
            } else {
                try {
                    // The platform throws IllegalStateException here if Bluetooth goes off between
                    // getScanner's isEnabled check and this call; catching it keeps the result
                    // false.
                    scanner.startScan(filters, settings, callback);
                    ret = true;
                } catch (IllegalStateException e) {
                    CLog.w(tag, "Bluetooth is not turned on");
                }
            }
        }
        return ret;
    }

    public final void stopScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            try {
                // The platform identifies the scan to stop by this callback, so it must be the
                // same instance that startScan passed.
                scanner.stopScan(callback);
            } catch (IllegalStateException e) {
                CLog.w(tag, "Bluetooth is not turned on");
            }
        }
    }

    private BluetoothLeScanner getScanner() {
        BluetoothLeScanner scanner = null;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter != null && adapter.isEnabled()) {
            BluetoothLeScanner tmp = adapter.getBluetoothLeScanner();
            if (tmp == null) {
                CLog.e(tag, "Failed to getBluetoothLeScanner");
            } else {
                scanner = tmp;
            }
        }
        return scanner;
    }
}
