/*
 * Forwards each single scan result's device and raw advertisement bytes to the ScanResultListener
 * without filtering. Batch results and scan failures only go to the base class and never reach the
 * listener.
 */
package com.talvario.drivewell.service;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import java.util.List;

/**
 * Bluetooth LE scan callback for Android L and up.
 * <p>
 * Passes each scanned device and its scan record to the listener.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ModernScanCallback extends ScanCallback {

    public final String tag = "Bt5ScanCallback";
    private ScanResultListener listener;

    public ModernScanCallback(ScanResultListener l) {
        listener = l;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        ScanRecord scanRecord = result.getScanRecord();
        // A result may carry no scan record, and the listener then receives null bytes.
        byte[] bytes = (scanRecord != null) ? scanRecord.getBytes() : null;
        listener.onDeviceFound(result.getDevice(), bytes);
    }

    @Override
    public final void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }

    @Override
    public final void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }
}
