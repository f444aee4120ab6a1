/*
 * Friends leaderboard payload that holds a list of friends plus per-category rankings, storing the
 * given list references as they are.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class LeaderboardFriends extends Leaderboard {
    public List<AppFriend> friends;
    public List<CategoryRanking> categoryRankings;

    public LeaderboardFriends(List<AppFriend> friends, List<CategoryRanking> categoryRankings) {
        this.friends = friends;
        this.categoryRankings = categoryRankings;
    }

    @Override
    public String toString() {
        return "LeaderboardResponse [friends=" + friends + ", categoryRankings=" + categoryRankings + "]";
    }
}
