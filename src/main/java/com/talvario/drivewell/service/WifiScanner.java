/*
 * Runs Wi-Fi scans on demand or on a period and hands the results to the DriveManager listener.
 * startScan registers this receiver and asks WifiManager to scan; onReceive unregisters it, builds
 * a WiFiScanList capped at maxApCount access points with the current connection info, and passes
 * it on. scanIfDue picks the driving period when the recording level is HIGH and the background
 * period otherwise. loadSettings fills the cap and periods from preferences; until it runs they
 * are zero.
 */
package com.talvario.drivewell.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.common.WiFiScanList;

import java.util.List;

public final class WifiScanner extends BroadcastReceiver {
    Context context;
    WifiManager wifiManager;
    Handler handler;
    SyncedClock clock;
    int maxApCount;
    DriveManager listener;
    long lastScanTime;
    long backgroundScanPeriod;
    long drivingScanPeriod;
    IntentFilter intentFilter;
    /**
     * Guards register and unregister so each happens once per scan; unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    boolean registered;
    private String reason;
    private RecordingLevel recordingLevel;

    final void loadSettings(SharedPreferences prefs) {
        // Defaults are 5 access points, 900000 between background scans and 300000 while driving,
        // in the same units as the clock.
        this.maxApCount = DriveWellConfiguration.getIntPref(prefs, 5, "wifi_max_logger_ap_num", "5");
        this.backgroundScanPeriod = DriveWellConfiguration.getLongPref(prefs, 900000, "wifi_scan_period_background", "900000");
        this.drivingScanPeriod = DriveWellConfiguration.getLongPref(prefs, 300000, "wifi_scan_period_driving", "300000");
    }

    @Override
    public final void onReceive(Context receiverContext, Intent intent) {
        // Unregistering first means later broadcasts are ignored until the next startScan
        // registers again.
        stop();
        List<ScanResult> scanList = this.wifiManager.getScanResults();
        WiFiScanList wiFiScanList = new WiFiScanList(scanList, this.wifiManager.getConnectionInfo(), this.maxApCount);
        this.listener.addWiFiScans(wiFiScanList);
    }

    private boolean isWifiUsable() {
        // Scanning works if Wi-Fi is on, or on API level above 18 when scan-always mode is
        // available with Wi-Fi off; && binds tighter than ||.
        return Build.VERSION.SDK_INT > 18 && isScanAlwaysEnabled() || this.wifiManager.isWifiEnabled();
    }

    /**
     * isScanAlwaysAvailable was added in API 18, so the lint check is suppressed and the caller
     * tests SDK_INT first.
     */
    @SuppressLint("NewApi")
    private boolean isScanAlwaysEnabled() {
        return this.wifiManager.isScanAlwaysAvailable();
    }

    private void registerReceiver() {
        if (!this.registered) {
            // Scan results are delivered on the given handler's thread.
            this.context.registerReceiver(this, this.intentFilter, null, this.handler);
            this.registered = true;
        }
    }

    private void unregisterReceiver() {
        if (this.registered) {
            this.context.unregisterReceiver(this);
            this.registered = false;
        }
    }

    final void startScan(String reason) {
        this.reason = reason;
        // The time is stamped before checking Wi-Fi, so even an unusable radio delays the next
        // periodic scan.
        this.lastScanTime = this.clock.now();
        if (isWifiUsable()) {
            registerReceiver();
            if (!this.wifiManager.startScan()) {
                // A refused scan request unregisters at once so the receiver does not stay
                // registered waiting.
                stop();
            }
        }
    }

    final void scanIfDue(String reason) {
        this.reason = reason;
        long now = this.clock.now();
        long threshold = this.backgroundScanPeriod;
        // recordingLevel stays null until setRecordingLevel is called, which selects the
        // background period.
        if (this.recordingLevel == RecordingLevel.HIGH) {
            threshold = this.drivingScanPeriod;
        }
        // Example: lastScanTime 1000000 with background period 900000 starts a scan only once now
        // exceeds 1900000.
        threshold += this.lastScanTime;
        if (now > threshold) {
            startScan(reason);
        }
    }

    final void stop() {
        unregisterReceiver();
    }

    public final void setRecordingLevel(RecordingLevel recordingLevel) {
        this.recordingLevel = recordingLevel;
    }
}
