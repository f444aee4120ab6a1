package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.FriendRequestsResponse;
import com.google.gson.b.a;

/**
 * Generic argument for caching received friend requests as JSON.
 */
final class FriendRequestsReceivedType extends a<FriendRequestsResponse> {
    final FriendManager owner;

    FriendRequestsReceivedType(FriendManager owner) {
        this.owner = owner;
    }
}
