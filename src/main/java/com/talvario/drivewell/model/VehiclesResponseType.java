/*
 * Gson type token for Vehicles that GetVehiclesTask passes so the get_vehicles reply is decoded
 * into that class.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Vehicles;
import com.google.gson.reflect.TypeToken;

final class VehiclesResponseType extends TypeToken<Vehicles> {
    final VehicleTagsManager vehicleTagsManager;

    VehiclesResponseType(final VehicleTagsManager vehicleTagsManager) {
        this.vehicleTagsManager = vehicleTagsManager;
    }
}
