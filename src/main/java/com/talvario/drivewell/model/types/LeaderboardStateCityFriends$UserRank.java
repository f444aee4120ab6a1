package com.talvario.drivewell.model.types;

/**
 * Rank, score and the other display values are kept as strings, and distance as a Float that is
 * null when absent.
 */
public class LeaderboardStateCityFriends$UserRank {
    public String rank, name, score, state, description;
    public Float distance;
    // owning leaderboard; transient so JSON mapping skips it
    final transient LeaderboardStateCityFriends leaderboard;

    public LeaderboardStateCityFriends$UserRank(LeaderboardStateCityFriends leaderboard) {
        this.leaderboard = leaderboard;
    }

    @Override
    public String toString() {
        // distance is printed in quotes like the string fields, so a missing value shows as
        // 'null'.
        return "UserRank{" +
                "rank='" + rank + '\'' +
                ", name='" + name + '\'' +
                ", score='" + score + '\'' +
                ", state='" + state + '\'' +
                ", distance='" + distance + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

}
