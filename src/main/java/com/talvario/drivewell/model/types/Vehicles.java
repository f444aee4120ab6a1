package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * The user's vehicles, as the app server returns them from get_vehicles;
 * also posted on the bus when the local list changes.
 */
public class Vehicles extends AppServerResponse {
    public List<Vehicle> vehicles;

    public Vehicles(List<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    @Override
    public String toString() {
        return "Vehicles{" +
                "vehicles=" + vehicles +
                "} " + super.toString();
    }
}
