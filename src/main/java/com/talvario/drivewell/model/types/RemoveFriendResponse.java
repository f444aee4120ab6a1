/*
 * Builds a LeaderboardFriends from the lists held inside both arguments, so neither argument may
 * be null.
 */
package com.talvario.drivewell.model.types;

/**
 * Response of removing a friend
 *
 */
public class RemoveFriendResponse extends LeaderboardFriends {
    public RemoveFriendResponse(final AppFriends friends, final CategoryRankings rankings) {
        super(friends.friends, rankings.rankings);
    }
}
