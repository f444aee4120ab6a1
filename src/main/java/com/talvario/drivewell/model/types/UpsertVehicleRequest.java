/*
 * Immutable request holding a tag MAC address, nickname and registration; toString wraps each
 * value in single quotes, so a null shows as 'null'.
 */
package com.talvario.drivewell.model.types;

public class UpsertVehicleRequest {
    public final String tagMacAddress;
    public final String nickname;
    public final String registration;

    public UpsertVehicleRequest(String tagMacAddress, String nickname, String registration) {
        this.tagMacAddress = tagMacAddress;
        this.nickname = nickname;
        this.registration = registration;
    }
    @Override
    public String toString() {
        return "UpsertVehicleRequest{" +
                "tagMacAddress='" + tagMacAddress + '\'' +
                ", nickname='" + nickname + '\'' +
                ", registration='" + registration + '\'' +
                '}';
    }
}
