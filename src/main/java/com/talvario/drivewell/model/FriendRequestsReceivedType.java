/*
 * Gson type token for FriendRequestsResponse, used when FriendManager writes the received friend
 * requests cache.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.FriendRequestsResponse;
import com.google.gson.reflect.TypeToken;

final class FriendRequestsReceivedType extends TypeToken<FriendRequestsResponse> {
    final FriendManager owner;

    FriendRequestsReceivedType(FriendManager owner) {
        this.owner = owner;
    }
}
