/*
 * Vehicle list returned by a set-tag call, built through the Vehicles constructor; each of the
 * three constants holds a string equal to its own name.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class SetVehicleTagResponse extends Vehicles {
    static public String UNKNOWN_TAG = "UNKNOWN_TAG";
    static public String VEHICLEID_NOT_IN_ALLOWLIST = "VEHICLEID_NOT_IN_ALLOWLIST";
    static public String TAG_ALREADY_IN_USE = "TAG_ALREADY_IN_USE";

    public SetVehicleTagResponse(List<Vehicle> vehicles) {
        super(vehicles);
    }
}
