/*
 * Gson type token the state/city fetch uses to parse the server reply as
 * LeaderboardStateCityFriends.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.LeaderboardStateCityFriends;
import com.google.gson.reflect.TypeToken;

final class StateCityLeaderboardType extends TypeToken<LeaderboardStateCityFriends> {
    final FriendManager owner;

    StateCityLeaderboardType(FriendManager owner) {
        this.owner = owner;
    }
}
