/*
 * Reads the stored friends, sorted by descending score, on the thread that runs it and posts the
 * resulting AppFriends to the event bus.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppFriends;

final class FriendsLoader implements Runnable {
    final FriendManager owner;

    FriendsLoader(FriendManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        AppFriends friends = owner.loadFriends();
        BusProvider.getBus().post(friends);
    }
}
