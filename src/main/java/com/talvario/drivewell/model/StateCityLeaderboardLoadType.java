/*
 * Gson type token for LeaderboardStateCityFriends, used when the loader reads the cached
 * state/city leaderboard JSON back on its background thread.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.LeaderboardStateCityFriends;
import com.google.gson.reflect.TypeToken;

final class StateCityLeaderboardLoadType extends TypeToken<LeaderboardStateCityFriends> {
    final StateCityLeaderboardLoader owner;

    StateCityLeaderboardLoadType(StateCityLeaderboardLoader owner) {
        this.owner = owner;
    }
}
