package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.LeaderboardFriends;
import com.google.gson.b.a;

/**
 * Generic argument for parsing the friend leaderboard reply.
 */
final class FriendLeaderboardType extends a<LeaderboardFriends> {
    final FriendManager owner;

    FriendLeaderboardType(FriendManager owner) {
        this.owner = owner;
    }
}
