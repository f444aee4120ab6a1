package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.UpsertVehicleResponse;
import com.google.gson.b.a;

/**
 * Type token used to parse the add or update vehicle reply.
 */
final class UpsertVehicleResponseType extends a<UpsertVehicleResponse> {
    final VehicleTagsManager vehicleTagsManager;

    UpsertVehicleResponseType(final VehicleTagsManager vehicleTagsManager) {
        this.vehicleTagsManager = vehicleTagsManager;
    }
}
