/*
 * Wraps a list of VehicleTag values.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class VehicleTags {
    public final List<VehicleTag> tags;

    public VehicleTags(List<VehicleTag> tags) {
        // The list is stored as passed, so later changes the caller makes to it show through this
        // final field.
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "VehicleTags{" +
                "tags=" + tags +
                '}';
    }
}
