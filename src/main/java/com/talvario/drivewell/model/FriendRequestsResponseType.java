/*
 * Gson type token the received-requests fetch uses to parse the server reply as a
 * FriendRequestsResponse.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.FriendRequestsResponse;
import com.google.gson.reflect.TypeToken;

final class FriendRequestsResponseType extends TypeToken<FriendRequestsResponse> {
    final FriendManager owner;

    FriendRequestsResponseType(FriendManager owner) {
        this.owner = owner;
    }
}
