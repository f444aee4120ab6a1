/*
 * Fetches the state/city leaderboard from the app server, sending the device locale as a query
 * parameter. When the reply reports success, it stores the reply as JSON through FriendManager. It
 * only caches: nothing is posted to the bus here, and StateCityLeaderboardLoader reads the cache
 * back.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.util.StringUtils2;
import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.LeaderboardStateCityFriends;

final class StateCityLeaderboardTask extends AppServerAsyncTask {
    final FriendManager owner;
    final ModelHost env;

    public StateCityLeaderboardTask(FriendManager owner, Callback callback, ModelHost env) {
        super(HttpMethod.GET, "/mobile/v3/get_evq_leaderboard", null, null, (new StateCityLeaderboardType(owner)).getType(), callback, "GetLeaderboardStateCityFriendsTask", env);
        this.owner = owner;
        this.env = env;
    }

    @Override
    protected final void onBeforeRequest() {
        addParameter("locale", StringUtils2.getLocale());
    }

    @Override
    protected final void onResponse(AppServerResponse response) {
        LeaderboardStateCityFriends leaderboardResponse = (LeaderboardStateCityFriends) response;
        onStateCityLeaderboard(leaderboardResponse);
    }

    private void onStateCityLeaderboard(LeaderboardStateCityFriends leaderboardResponse) {
        if (leaderboardResponse.isSuccess) {
            // The log tag is this task's name rather than FriendManager, but the key matches the
            // one StateCityLeaderboardLoader reads.
            owner.writeJson("GetLeaderboardStateCityFriendsTask", "com.talvario.drivewell.LEADERBOARD_STATE_CITY_FRIENDS_JSON", leaderboardResponse, (new StateCityLeaderboardCacheType(this)).getType());
        }
    }
}
