/*
 * Fetches the friends leaderboard from the app server with a GET that carries the device locale.
 * The parsed LeaderboardFriends goes back to FriendManager through two callbacks. onResponse
 * persists friends and rankings to the table and cache. onFinished updates the in-memory rankings
 * and posts bus events.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.util.StringUtils2;
import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.LeaderboardFriends;

final class FriendLeaderboardTask extends AppServerAsyncTask {
    final FriendManager owner;
    final ModelHost env;

    public FriendLeaderboardTask(FriendManager owner, Callback callback, ModelHost env) {
        super(HttpMethod.GET, "/mobile/v3/get_friend_leaderboard", null, null, (new FriendLeaderboardType(owner)).getType(), callback, "GetLeaderboardFriendsTask", env);
        this.owner = owner;
        this.env = env;
    }

    @Override
    protected final void onBeforeRequest() {
        addParameter("locale", StringUtils2.getLocale());
    }

    @Override
    protected final void onResponse(AppServerResponse response) {
        LeaderboardFriends leaderboardResponse = (LeaderboardFriends) response;
        owner.onLeaderboardFriends(leaderboardResponse);
    }

    @Override
    protected final void onFinished(AppServerResponse response) {
        LeaderboardFriends leaderboardResponse = (LeaderboardFriends) response;
        // Both callbacks get the same reply, and storeLeaderboardFriends ignores it unless
        // isSuccess is set, just as onLeaderboardFriends does.
        owner.storeLeaderboardFriends(leaderboardResponse);
    }
}
