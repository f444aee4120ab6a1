/*
 * One Wi-Fi access point from a scan, shaped for Gson. The BSSID and SSID are stored only as a
 * shortened hash from StringUtils, and null stays null.
 */
package com.talvario.drivewell.common;

import com.google.gson.annotations.SerializedName;

public class WiFiScan {
    private final static String TAG = "WIFIScan";

    @SerializedName("bssid")
    final String BSSID;

    final int level;

    @SerializedName("ssid")
    final String SSID;

    final int frequency;

    // age in seconds
    final long age;

    final Boolean isConnected;

    public WiFiScan(String BSSID, int level, String SSID, int frequency, long age, boolean isConnected) {
        if (BSSID != null) {
            this.BSSID = StringUtils.getShortenedString(StringUtils.hash(BSSID));
        } else {
            this.BSSID = null;
        }
        this.level = level;
        if (SSID != null) {
            this.SSID = StringUtils.getShortenedString(StringUtils.hash(SSID));
        } else {
            this.SSID = null;
        }
        this.frequency = frequency;
        this.age = age;
        // False is stored as null, and Gson drops null fields by default, so the key appears only
        // for the connected network.
        this.isConnected = (isConnected ? true : null);
    }

    @Override
    public String toString() {
        return "[BSSID:"+BSSID+", SSID:"+SSID+", level:"+level+", freq:"+frequency+", age:"+age+", isConnected:"+isConnected+"]";
    }

}
