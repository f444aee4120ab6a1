package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * One category of the leaderboard; the Boolean flags are objects, so they stay null when the JSON
 * omits them.
 */
public class LeaderboardStateCityFriends$Category {

    public List<LeaderboardStateCityFriends$TopUser> topUsers;
    public LeaderboardStateCityFriends$UserRank userRank;
    public String navLabel, title, description;
    public Boolean displayStateColumn, displayInviteFriends;
    // owning leaderboard; transient so JSON mapping skips it
    final transient LeaderboardStateCityFriends leaderboard;

    /**
     * The owning leaderboard is passed in; it is not filled from JSON because the field is
     * transient.
     */
    public LeaderboardStateCityFriends$Category(LeaderboardStateCityFriends leaderboard) {
        this.leaderboard = leaderboard;
    }

}
