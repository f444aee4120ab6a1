/*
 * JSON model for a leaderboard split into categories. Each Category holds its top users and the
 * current user's own rank. Every nested object keeps a back-reference to the owning
 * LeaderboardStateCityFriends, which must be passed to its constructor. Rank, score and the other
 * display fields are kept as strings, while distance is a nullable Float.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

public class LeaderboardStateCityFriends extends Leaderboard {
    public List<Category> categories;

    /**
     * One row of a category: rank and score arrive as text, and distance stays null when absent.
     */
    public static class UserRank {
        public String rank, name, score, state, description;
        public Float distance;
        // owning leaderboard; transient so JSON mapping skips it
        final transient LeaderboardStateCityFriends leaderboard;

        public UserRank(LeaderboardStateCityFriends leaderboard) {
            this.leaderboard = leaderboard;
        }

        @Override
        public String toString() {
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

    /**
     * Top-list row that adds an isYou flag; it is a Boolean, so it may be null.
     */
    public static class TopUser extends UserRank {
        public Boolean isYou;
        // owning leaderboard; transient so JSON mapping skips it
        final transient LeaderboardStateCityFriends leaderboard;

        public TopUser(LeaderboardStateCityFriends leaderboard) {
            super(leaderboard);
            // Sets this class's own field, which hides UserRank's field of the same name;
            // super(leaderboard) has already set that one, so both point at the same leaderboard.
            this.leaderboard = leaderboard;
        }

    }

    /**
     * A category's topUsers list and its single userRank for the viewer, plus display flags that
     * are Boolean and so may be null.
     */
    public static class Category {

        public List<TopUser> topUsers;
        public UserRank userRank;
        public String navLabel, title, description;
        public Boolean displayStateColumn, displayInviteFriends;
        // owning leaderboard; transient so JSON mapping skips it
        final transient LeaderboardStateCityFriends leaderboard;

        public Category(LeaderboardStateCityFriends leaderboard) {
            this.leaderboard = leaderboard;
        }

    }
}
