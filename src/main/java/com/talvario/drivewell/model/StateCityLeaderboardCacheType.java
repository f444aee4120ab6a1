package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.LeaderboardStateCityFriends;
import com.google.gson.b.a;

/**
 * Generic argument for writing the state and city leaderboard cache.
 */
final class StateCityLeaderboardCacheType extends a<LeaderboardStateCityFriends> {
    final StateCityLeaderboardTask task;

    StateCityLeaderboardCacheType(StateCityLeaderboardTask task) {
        this.task = task;
    }
}
