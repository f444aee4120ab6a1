/*
 * Gson type token for UpsertVehicleResponse that UpsertVehicleTask passes so the add or update
 * reply is decoded into that class.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.UpsertVehicleResponse;
import com.google.gson.reflect.TypeToken;

final class UpsertVehicleResponseType extends TypeToken<UpsertVehicleResponse> {
    final VehicleTagsManager vehicleTagsManager;

    UpsertVehicleResponseType(final VehicleTagsManager vehicleTagsManager) {
        this.vehicleTagsManager = vehicleTagsManager;
    }
}
