/*
 * Gson type token for FriendRequestsSentResponse, used when FriendManager caches the sent friend
 * requests as JSON.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.FriendRequestsSentResponse;
import com.google.gson.reflect.TypeToken;

final class FriendRequestsSentType extends TypeToken<FriendRequestsSentResponse> {
    final FriendManager owner;

    FriendRequestsSentType(FriendManager owner) {
        this.owner = owner;
    }
}
