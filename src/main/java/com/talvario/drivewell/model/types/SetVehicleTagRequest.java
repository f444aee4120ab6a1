/*
 * Request carrying a vehicle id and the tag MAC address for it; both fields are final and
 * package-private, and toString prints the MAC in single quotes.
 */
package com.talvario.drivewell.model.types;

public class SetVehicleTagRequest {
    final long vehicleId;
    final String tagMacAddress;

    public SetVehicleTagRequest(long vehicleId, String tagMacAddress) {
        this.vehicleId = vehicleId;
        this.tagMacAddress = tagMacAddress;
    }
    @Override
    public String toString() {
        return "SetVehicleTagRequest{" +
                "vehicleId=" + vehicleId +
                ", tagMacAddress='" + tagMacAddress + '\'' +
                '}';
    }
}
