/*
 * Timed event recording a reason along with whether Wi-Fi was on and connected; either flag may be
 * null.
 */
package com.talvario.drivewell.service;

import com.google.gson.annotations.SerializedName;

public class WiFiInfoTuple extends TimedEvent {

    public final String reason;
    /**
     * SerializedName fixes the JSON keys, so renaming these fields does not change Gson output.
     */
    @SerializedName("isConnected")
    public final Boolean isConnected;
    @SerializedName("isOn")
    public final Boolean isOn;

    public WiFiInfoTuple(SyncedClock clock, String reason, Boolean isConnected, Boolean isOn) {
    	super(clock);
        this.reason = reason;
        this.isConnected = isConnected;
        this.isOn = isOn;
    }

    @Override
    public String toString() {
        return "WiFiInfoTuple{" +
                "reason='" + reason + '\'' +
                ", isConnected=" + isConnected +
                ", isOn=" + isOn +
                "} " + super.toString();
    }
}
