/*
 * Adds or updates a vehicle by posting an UpsertVehicleRequest, with the update flag choosing
 * /mobile/v3/update_vehicle over /mobile/v3/add_vehicle. On a successful reply it asks
 * VehicleTagsManager to fetch the vehicle list again at once, so the recorded list reflects the
 * change.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.UpsertVehicleRequest;
import com.talvario.drivewell.model.types.UpsertVehicleResponse;

final class UpsertVehicleTask extends AppServerAsyncTask {
    final VehicleTagsManager deviceManager;
    final UpsertVehicleRequest request;
    
    public UpsertVehicleTask(final VehicleTagsManager deviceManager, final boolean update, final UpsertVehicleRequest request, final Callback callback, final ModelHost modelHost) {
        // For example, update = false sends the request to /mobile/v3/add_vehicle, while true
        // sends it to /mobile/v3/update_vehicle.
        super(HttpMethod.POST, update ? "/mobile/v3/update_vehicle" : "/mobile/v3/add_vehicle", request, new UpsertVehicleRequestType(deviceManager).getType(), new UpsertVehicleResponseType(deviceManager).getType(), callback, "UpsertVehicleTask", modelHost);
        this.deviceManager = deviceManager;
        this.request = request;
    }

    private void handleUpsertResponse(final UpsertVehicleResponse upsertVehicleResponse) {
        if (upsertVehicleResponse.isSuccess) {
            // Delay.NONE requests the refetch without delay and the null passes no callback; a
            // failed upsert triggers no refetch.
            deviceManager.fetchVehicles(Delay.NONE, null);
        }
    }

    /**
     * The refetch runs from onFinished rather than onResponse, so it starts on the UI thread, where
     * the scheduler must be called.
     */
    @Override
    protected final void onFinished(final AppServerResponse appServerResponse) {
        handleUpsertResponse((UpsertVehicleResponse)appServerResponse);
    }
}
