/*
 * Describes one scanned tag by MAC address, activation state, link state, nickname and
 * registration. Every field is fixed at construction except isLinked.
 */
package com.talvario.drivewell.model.types;

public class ScannedTag {

    public final String mac;
    public final boolean isActivated;
    /**
     * A boxed Boolean, so besides true and false it can hold null, and the constructor accepts
     * null for it.
     */
    public Boolean isLinked;
    public final String nickname;
    public final String registration;

    public ScannedTag(String mac, boolean isActivated, Boolean isLinked, String nickname, String registration) {
        this.mac = mac;
        this.isActivated = isActivated;
        this.isLinked = isLinked;
        this.nickname = nickname;
        this.registration = registration;
    }

    @Override
    public String toString() {
        return "ScannedTag{" +
                "mac='" + mac + '\'' +
                ", isActivated=" + isActivated +
                ", isLinked=" + isLinked +
                ", nickname='" + nickname + '\'' +
                ", registration='" + registration + '\'' +
                '}';
    }
}
