package com.talvario.drivewell.model.types;

/**
 * Top-list entry; isYou marks the caller's own row and is null when the JSON omits it.
 */
public class LeaderboardStateCityFriends$TopUser extends LeaderboardStateCityFriends$UserRank {
    public Boolean isYou;
    // owning leaderboard; transient so JSON mapping skips it
    final transient LeaderboardStateCityFriends leaderboard;

    public LeaderboardStateCityFriends$TopUser(LeaderboardStateCityFriends leaderboard) {
        // The parent keeps its own copy of the leaderboard reference, so both fields point to the
        // same object.
        super(leaderboard);
        this.leaderboard = leaderboard;
    }

}
