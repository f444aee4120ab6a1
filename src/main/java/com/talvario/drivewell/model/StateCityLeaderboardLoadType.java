package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.LeaderboardStateCityFriends;
import com.google.gson.b.a;

/**
 * Generic argument for reading the cached state and city leaderboard.
 */
final class StateCityLeaderboardLoadType extends a<LeaderboardStateCityFriends> {
    final StateCityLeaderboardLoader owner;

    StateCityLeaderboardLoadType(StateCityLeaderboardLoader owner) {
        this.owner = owner;
    }
}
