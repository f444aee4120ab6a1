/*
 * Gson type token that tells the friends leaderboard request to parse its reply body as
 * LeaderboardFriends.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.LeaderboardFriends;
import com.google.gson.reflect.TypeToken;

final class FriendLeaderboardType extends TypeToken<LeaderboardFriends> {
    final FriendManager owner;

    FriendLeaderboardType(FriendManager owner) {
        this.owner = owner;
    }
}
