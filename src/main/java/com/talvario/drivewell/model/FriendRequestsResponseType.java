package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.FriendRequestsResponse;
import com.google.gson.b.a;

/**
 * Generic argument that lets the task parse the server reply.
 */
final class FriendRequestsResponseType extends a<FriendRequestsResponse> {
    final FriendManager owner;

    FriendRequestsResponseType(FriendManager owner) {
        this.owner = owner;
    }
}
