/*
 * Immutable message naming a tag and its connection number, with the tag's own view of network
 * connectivity and a location; the constructor only stores its arguments, and toString prints all
 * four.
 */
package com.talvario.drivewell.common;

import com.talvario.drivewell.service.LocationTuple;

public class TagLocationRequest {
    final public String tagMacAddress;
    final public int tagConnectionNumber;

    /** what the tag knows about the connection state to the network */
    final public boolean connected;

    /**location when the tag first connected */
    final public LocationTuple location;

    @Override
    public String toString() {
        return "TagLocationRequest [tagMacAddress=" + tagMacAddress + ", tagConnectionNumber=" + tagConnectionNumber
                + ", connected=" + connected + ", location=" + location + "]";
    }

    /**
     * Performs no null checks, so the reference fields may hold null.
     */
    public TagLocationRequest(String tagMacAddress, int tagConnectionNumber, boolean connected, LocationTuple location) {
        this.tagMacAddress = tagMacAddress;
        this.location = location;
        this.connected = connected;
        this.tagConnectionNumber = tagConnectionNumber;
    }
}
