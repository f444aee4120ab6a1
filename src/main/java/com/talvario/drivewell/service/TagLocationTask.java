/*
 * Posts a tag location to the app server, with the base task serializing it through the
 * TagLocationRequest type token.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.TagLocationRequest;

public final class TagLocationTask extends AppServerTask {
    public TagLocationTask(TagLocationRequest request, Context context, SyncedClock clock, SharedPreferences prefs) {
        super(context, prefs, request, new TagLocationTypeToken().getType(), null, null, null);
    }

    @Override
    final String getPath() {
        return "/mobile/v3/post_tag_location";
    }

    /**
     * Errors are dropped silently; no code is logged here.
     */
    @Override
    final void handleError(int responseCode) {
        /* Empty */
    }

    /**
     * The server reply is not read: it is cast to Void and the send reported as successful.
     */
    @Override
    final NetworkResultStatus handleResponse(Object responseData) {
        return success((Void)responseData);
    }

    private NetworkResultStatus success(Void unused) {
        return NetworkResultStatus.SUCCESS;
    }
}
