/*
 * Groups an Android NetworkInfo.State with an enabled flag and, optionally, the access point
 * currently connected, mainly for printing through toString; the fields are package-private and
 * not final.
 */
package com.talvario.drivewell.common;

import android.net.NetworkInfo;

public class NetworkStateTuple {
    NetworkInfo.State state;
    boolean isEnabled;
    WiFiScan connectedAP;

    /**
     * Leaves connectedAP null, which toString then prints as null.
     */
    public NetworkStateTuple(NetworkInfo.State state, boolean isEnabled) {
        this.state = state;
        this.isEnabled = isEnabled;
    }

    public NetworkStateTuple(NetworkInfo.State state, boolean isEnabled, WiFiScan connectedAP) {
        this.state = state;
        this.isEnabled = isEnabled;
        this.connectedAP = connectedAP;
    }

    @Override
    public String toString() {
        return "NetworkStateTuple [state=" + state + ", isEnabled=" + isEnabled + ", WiFiScan=" + connectedAP + "]";
    }
}
