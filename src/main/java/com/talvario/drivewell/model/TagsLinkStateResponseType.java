package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.TagsLinkStateResponse;
import com.google.gson.b.a;

/**
 * Type token that carries the full generic type of the tags link state response for Gson.
 */
final class TagsLinkStateResponseType extends a<TagsLinkStateResponse> {
    final VehicleTagsManager vehicleTagsManager;

    TagsLinkStateResponseType(final VehicleTagsManager vehicleTagsManager) {
        this.vehicleTagsManager = vehicleTagsManager;
    }
}
