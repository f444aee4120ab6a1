/*
 * Gson type token for UpsertVehicleRequest that UpsertVehicleTask passes as the encoding type of
 * its add or update body.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.UpsertVehicleRequest;
import com.google.gson.reflect.TypeToken;

final class UpsertVehicleRequestType extends TypeToken<UpsertVehicleRequest> {
    final VehicleTagsManager vehicleTagsManager;

    UpsertVehicleRequestType(final VehicleTagsManager vehicleTagsManager) {
        this.vehicleTagsManager = vehicleTagsManager;
    }
}
