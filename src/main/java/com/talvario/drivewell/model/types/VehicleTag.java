/*
 * Immutable snapshot of one tag: whether it is connected, its nickname and its address. All three
 * are set once in the constructor and printed by toString.
 */
package com.talvario.drivewell.model.types;

public class VehicleTag {
    public final boolean isConnected;
    public final String nickname;
    public final String tagMacAddress;

    public VehicleTag(boolean isConnected, String nickname, String tagMacAddress) {
        this.isConnected = isConnected;
        this.nickname = nickname;
        this.tagMacAddress = tagMacAddress;
    }

    @Override
    public String toString() {
        return "VehicleTag{" +
                "isConnected=" + isConnected +
                ", nickname='" + nickname + '\'' +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                '}';
    }
}
