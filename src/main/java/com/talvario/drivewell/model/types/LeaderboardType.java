package com.talvario.drivewell.model.types;

/**
 * Picks which leaderboard shape to request and parse.
 */
public enum LeaderboardType {
    FRIENDS,             // Friends query details
    STATE_CITY_FRIENDS; // State, City, Friends details
}
