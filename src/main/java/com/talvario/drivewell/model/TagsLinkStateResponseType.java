/*
 * Gson type token for TagsLinkStateResponse that GetTagsLinkStateTask passes so the link-state
 * reply is decoded into it; it keeps the tags manager.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.TagsLinkStateResponse;
import com.google.gson.reflect.TypeToken;

final class TagsLinkStateResponseType extends TypeToken<TagsLinkStateResponse> {
    final VehicleTagsManager vehicleTagsManager;

    TagsLinkStateResponseType(final VehicleTagsManager vehicleTagsManager) {
        this.vehicleTagsManager = vehicleTagsManager;
    }
}
