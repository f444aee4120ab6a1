/*
 * Turns Android scan results into a capped list of WiFiScan entries. It sorts the caller's list in
 * place by signal level, keeps at most maxAP of the strongest, works out each entry's age from its
 * scan timestamp, and flags the entry whose BSSID matches the current connection.
 */
package com.talvario.drivewell.common;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WiFiScanList {
    private final static String TAG = "WiFiScanList";

    int totalNearbyAp;

    List<WiFiScan> wifiList = new ArrayList<>();

    public WiFiScanList(List<ScanResult> scanResults, WifiInfo connectionInfo, int maxAP) {
        // Counts every result before the maxAP cap is applied.
        totalNearbyAp = scanResults.size();

        // Milliseconds since boot times 1000 gives microseconds on the same base as
        // ScanResult.timestamp.
        long nowTimeMicroSeconds = SystemClock.elapsedRealtime()*1000;

        // sort by strength, strongest first
        Collections.sort(scanResults, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult scanResult, ScanResult scanResult2) {
                // Subtracting in this order puts higher levels first; for example, -40 sorts
                // before -70.
                return scanResult2.level - scanResult.level;
            }
        });

        for (int i=0; i<maxAP && i<scanResults.size(); i++) {
            ScanResult scanResult = scanResults.get(i);
            long age = 0;
            // The timestamp field exists from API 17, so on older devices age stays 0. For
            // example, now 5,000,000,000 µs and a timestamp of 4,990,000,000 µs give an age of 10
            // seconds.
            if (Build.VERSION.SDK_INT > 16) {
                long timestampMicroSeconds = scanResult.timestamp;
                age = (nowTimeMicroSeconds - timestampMicroSeconds)/1000000;
            }
            // The BSSIDs must match exactly, and a missing connection or BSSID means no entry is
            // flagged.
            boolean isConnected = (connectionInfo != null && connectionInfo.getBSSID() != null && connectionInfo.getBSSID().equals(scanResult.BSSID));
            WiFiScan wiFiScan = new WiFiScan(scanResult.BSSID, scanResult.level, scanResult.SSID, scanResult.frequency, age, isConnected);
            wifiList.add(wiFiScan);
        }
    }

    @Override
    public String toString() {
        String output = "[total_nearby_ap:"+totalNearbyAp+", ";
        for (WiFiScan wifiScan : wifiList) {
            output += wifiScan.toString();
        }
        output += "]";
        return output;
    }

}
