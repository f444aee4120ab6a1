package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppFriend;

import java.util.Comparator;

/**
 * Orders friends by descending score.
 */
final class FriendScoreComparator implements Comparator {
    final FriendManager owner;

    FriendScoreComparator(FriendManager owner) {
        this.owner = owner;
    }

    @Override
    public final int compare(final Object a, final Object b) {
        return compareScores((AppFriend) a, (AppFriend) b);
    }

    private int compareScores(AppFriend first, AppFriend second) {
        // The scores are compared directly, so scores less than 1 apart are still ordered, e.g. 5.6
        // and 5.2.
        return Double.compare(second.score, first.score);
    }
}
