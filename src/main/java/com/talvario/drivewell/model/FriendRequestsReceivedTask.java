/*
 * Sends a GET for the friend requests the user has received and hands the parsed
 * FriendRequestsResponse to FriendManager. FriendManager caches it as JSON only when isSuccess is
 * set.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.FriendRequestsResponse;

final class FriendRequestsReceivedTask extends AppServerAsyncTask {
    final FriendManager owner;

    public FriendRequestsReceivedTask(final FriendManager owner, final Callback callback, final ModelHost model_host) {
        super(HttpMethod.GET, "/mobile/v3/get_friend_requests_received", null, null, (new FriendRequestsResponseType(owner)).getType(), callback, "GetFriendRequestsTask", model_host);
        this.owner = owner;
    }

    @Override
    protected final void onResponse(final AppServerResponse response) {
        final FriendRequestsResponse friend_requests_response = (FriendRequestsResponse) response;
        // The reply only changes the JSON cache; no leaderboard refresh follows, unlike after
        // accepting an invite.
        this.owner.onFriendRequestsReceived(friend_requests_response);
    }
}
