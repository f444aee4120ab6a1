/*
 * Posts a friend-invite acceptance to the app server and hands the parsed
 * FriendInviteAcceptResponse to the owning FriendManager. When the request finishes, it asks that
 * manager to refresh the leaderboard with no delay.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.FriendInviteAcceptRequest;
import com.talvario.drivewell.model.types.FriendInviteAcceptResponse;

final class AcceptFriendInviteTask extends AppServerAsyncTask {
    final FriendManager owner;

    public AcceptFriendInviteTask(final FriendManager owner, final FriendInviteAcceptRequest body, final Callback strongRef, final ModelHost model_host) {
        super(HttpMethod.POST, "/mobile/v3/accept_friend_invites", body, (new FriendInviteAcceptRequestToken(owner)).getType(), (new FriendInviteAcceptResponseToken(owner)).getType(), strongRef, "PostAcceptFriendInviteTask", model_host);
        this.owner = owner;
    }

    @Override
    protected final void onResponse(final AppServerResponse response) {
        // The reply is passed in as a FriendRequestsResponse, so a successful accept overwrites
        // the cached received-requests JSON.
        owner.onFriendRequestsReceived((FriendInviteAcceptResponse) response);
    }

    @Override
    protected final void onFinished(final AppServerResponse response) {
        // Calls refreshLeaderboard with Delay.NONE, so the configured leaderboard type picks which
        // board is fetched.
        owner.refreshLeaderboard(Delay.NONE);
    }
}
