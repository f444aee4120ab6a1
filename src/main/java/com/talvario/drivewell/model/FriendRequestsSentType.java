package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.FriendRequestsSentResponse;
import com.google.gson.b.a;

/**
 * Generic argument for caching sent friend requests as JSON.
 */
final class FriendRequestsSentType extends a<FriendRequestsSentResponse> {
    final FriendManager owner;

    FriendRequestsSentType(FriendManager owner) {
        this.owner = owner;
    }
}
