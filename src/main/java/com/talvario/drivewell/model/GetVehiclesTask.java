/*
 * Fetches the vehicle list with a bodyless GET to /mobile/v3/get_vehicles. On success it passes
 * the list inside the reply to VehicleTagsManager.recordVehicles; unsuccessful replies leave the
 * recorded vehicles as they were.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Vehicles;

final class GetVehiclesTask extends AppServerAsyncTask {
    final VehicleTagsManager deviceManager;

    public GetVehiclesTask(final VehicleTagsManager deviceManager, final Callback callback, final ModelHost modelHost) {
        super(HttpMethod.GET, "/mobile/v3/get_vehicles", null, null, new VehiclesResponseType(deviceManager).getType(), callback, "GetVehiclesTask", modelHost);
        this.deviceManager = deviceManager;
    }

    private void handleVehicles(final Vehicles vehicles) {
        if (vehicles.isSuccess) {
            deviceManager.recordVehicles(vehicles.vehicles);
        }
    }

    @Override
    protected final void onResponse(final AppServerResponse appServerResponse) {
        // The cast depends on VehiclesResponseType having set the decode type.
        handleVehicles((Vehicles)appServerResponse);
    }
}
