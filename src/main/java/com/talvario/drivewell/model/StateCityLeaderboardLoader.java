/*
 * Reads the cached state/city leaderboard JSON through FriendManager and posts it to the event
 * bus; it makes no network call.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.LeaderboardStateCityFriends;

final class StateCityLeaderboardLoader implements Runnable {
    final FriendManager owner;

    StateCityLeaderboardLoader(FriendManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        LeaderboardStateCityFriends leaderboardResponse = (LeaderboardStateCityFriends) owner.readJson("FriendManager", "com.talvario.drivewell.LEADERBOARD_STATE_CITY_FRIENDS_JSON", (new StateCityLeaderboardLoadType(this)).getType());
        // When readJson returns null nothing is posted, so subscribers get no event rather than a
        // null one.
        if (leaderboardResponse != null) {
            BusProvider.getBus().post(leaderboardResponse);
        }
    }
}
