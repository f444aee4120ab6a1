/*
 * Posts a FriendInviteIgnoreRequest to /mobile/v3/ignore_friend_invites. The FriendManager given
 * at construction supplies both TypeTokens and receives the parsed response through
 * onFriendRequestsReceived.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.FriendInviteIgnoreRequest;
import com.talvario.drivewell.model.types.FriendInviteIgnoreResponse;

final class PostIgnoreFriendInviteTask extends AppServerAsyncTask<FriendInviteIgnoreRequest, FriendInviteIgnoreResponse>
{
    final FriendManager api;
    
    public PostIgnoreFriendInviteTask(final FriendManager a_api, final FriendInviteIgnoreRequest a_request, final Callback<FriendInviteIgnoreResponse> a_callback, final ModelHost a_context) {
        super(HttpMethod.POST, "/mobile/v3/ignore_friend_invites", a_request, new FriendInviteIgnoreRequestToken(a_api).getType(), new FriendInviteIgnoreResponseToken(a_api).getType(), a_callback, "PostIgnoreFriendInviteTask", a_context);
        this.api = a_api;
    }
    
    @Override
    protected final void onResponse(final FriendInviteIgnoreResponse appServerResponse) {
        this.handleResponse((FriendInviteIgnoreResponse)appServerResponse);
    }
    
    /**
     * Forwards the response as is, with no check of its success flag here.
     */
    private void handleResponse(final FriendInviteIgnoreResponse friendInviteIgnoreResponse) {
        this.api.onFriendRequestsReceived(friendInviteIgnoreResponse);
    }
}
