/*
 * Gson type token for LeaderboardStateCityFriends, used when the state/city task writes a
 * successful reply to the JSON cache.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.LeaderboardStateCityFriends;
import com.google.gson.reflect.TypeToken;

final class StateCityLeaderboardCacheType extends TypeToken<LeaderboardStateCityFriends> {
    final StateCityLeaderboardTask task;

    StateCityLeaderboardCacheType(StateCityLeaderboardTask task) {
        this.task = task;
    }
}
