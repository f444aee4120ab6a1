/*
 * Reports a tag connection request to the app server and applies the reply to the request's
 * TagStatus. The base task serializes the request through its type token and parses the reply as a
 * TagConnectionResponse. On success the response goes to tagStatus.updateWithServerResponse
 * together with the original request, while errors are only logged with the tag address.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.TagConnectionRequest;
import com.talvario.drivewell.common.TagConnectionResponse;
import com.talvario.drivewell.common.TagStatus;

public final class TagStatusTask extends AppServerTask {
    private final TagConnectionRequest request;
    private final TagStatus tagStatus;

    public TagStatusTask(TagConnectionRequest request, Context context, SyncedClock clock, SharedPreferences prefs) {
        super(context, prefs, request, new TagConnectionRequestTypeToken().getType(), new TagConnectionResponseTypeToken().getType(), null, null);
        this.request = request;
        // Captured at construction, so the update targets the TagStatus the request held then,
        // even if the request's field changes later.
        this.tagStatus = request.tagStatus;
    }

    @Override
    final String getPath() {
        return "/mobile/v3/register_tag_connection";
    }

    @Override
    final void handleError(int responseCode) {
        CLog.i("AppServerTagStatusTask", "handleResult response NOT OK request=" + this.request.tagMacAddress + " code=" + responseCode);
    }

    @Override
    final NetworkResultStatus handleResponse(Object responseData) {
        return applyResponse((TagConnectionResponse)responseData);
    }

    /**
     * Returns SUCCESS whenever the update call completes; the response is passed on without a null
     * check.
     */
    private NetworkResultStatus applyResponse(TagConnectionResponse tagConnectionResponse) {
        CLog.i("AppServerTagStatusTask", "handleResult response OK request=" + this.request.tagMacAddress);
        this.tagStatus.updateWithServerResponse(this.request, tagConnectionResponse);
        return NetworkResultStatus.SUCCESS;
    }
}
