/*
 * Gson type token for TagsLinkStateRequest that GetTagsLinkStateTask passes as the encoding type
 * of its POST body; it keeps the tags manager.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.TagsLinkStateRequest;
import com.google.gson.reflect.TypeToken;

final class TagsLinkStateRequestType extends TypeToken<TagsLinkStateRequest> {
    final VehicleTagsManager vehicleTagsManager;

    TagsLinkStateRequestType(final VehicleTagsManager vehicleTagsManager) {
        this.vehicleTagsManager = vehicleTagsManager;
    }
}
