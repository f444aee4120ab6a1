package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.UpsertVehicleRequest;
import com.google.gson.b.a;

/**
 * Type token used to serialize the add or update vehicle request.
 */
final class UpsertVehicleRequestType extends a<UpsertVehicleRequest> {
    final VehicleTagsManager vehicleTagsManager;

    UpsertVehicleRequestType(final VehicleTagsManager vehicleTagsManager) {
        this.vehicleTagsManager = vehicleTagsManager;
    }
}
