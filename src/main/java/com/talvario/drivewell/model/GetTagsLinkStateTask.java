/*
 * Posts a TagsLinkStateRequest to /mobile/v3/get_tags_link_state, with request and reply types
 * taken from the tag token classes. It overrides no base hooks, leaving the reply to the base task
 * and the callback.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.TagsLinkStateRequest;
import com.talvario.drivewell.model.types.TagsLinkStateResponse;

final class GetTagsLinkStateTask extends AppServerAsyncTask<TagsLinkStateRequest, TagsLinkStateResponse> {
    final VehicleTagsManager deviceManager;

    public GetTagsLinkStateTask(final VehicleTagsManager deviceManager, final TagsLinkStateRequest tagsLinkStateRequest, final Callback callback, final ModelHost modelHost) {
        super(HttpMethod.POST, "/mobile/v3/get_tags_link_state", tagsLinkStateRequest, new TagsLinkStateRequestType(deviceManager).getType(), new TagsLinkStateResponseType(deviceManager).getType(), callback, "GetTagsLinkStateTask", modelHost);
        this.deviceManager = deviceManager;
    }
}
