package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * Leaderboard holding one category per view, each with its own top users and the caller's rank.
 */
public class LeaderboardStateCityFriends extends Leaderboard {
    public List<LeaderboardStateCityFriends$Category> categories;
}
