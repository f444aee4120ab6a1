/*
 * Takes the current vehicle list from VehicleTagsManager, wraps it in a fresh Vehicles object and
 * posts it on the event bus. It posts on every run, with no check for a null or empty list.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Vehicle;
import com.talvario.drivewell.model.types.Vehicles;

import java.util.List;

final class PostVehiclesRunnable implements Runnable {
    final VehicleTagsManager deviceManager;

    PostVehiclesRunnable(final VehicleTagsManager deviceManager) {
        this.deviceManager = deviceManager;
    }
    
    @Override
    public final void run() {
        final List<Vehicle> vehiclesList = deviceManager.getVehiclesList();
        final Vehicles vehicles = new Vehicles(vehiclesList);
        BusProvider.getBus().post(vehicles);
    }
}
