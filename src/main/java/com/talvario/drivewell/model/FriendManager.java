/*
 * Keeps the user's friends, category rankings and own rank in step with the app server and caches
 * them locally. Server replies arrive through tasks queued on the remote task scheduler. Each
 * successful leaderboard reply is written to the SQLite app_friends table and the rankings JSON
 * cache, then published on the event bus. The constructor loads rankings and the user's rank from
 * the caches. Friends are read back from the table sorted by descending score. Auth and app events
 * from the bus trigger refreshes or clear the table, and the configured LeaderboardType chooses
 * between the friends and state/city boards.
 */
package com.talvario.drivewell.model;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppEvent;
import com.talvario.drivewell.model.types.AppFriend;
import com.talvario.drivewell.model.types.AppFriends;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.CategoryRanking;
import com.talvario.drivewell.model.types.CategoryRankings;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.FriendInviteAcceptRequest;
import com.talvario.drivewell.model.types.FriendInviteAcceptResponse;
import com.talvario.drivewell.model.types.FriendInviteIgnoreRequest;
import com.talvario.drivewell.model.types.FriendInviteIgnoreResponse;
import com.talvario.drivewell.model.types.FriendRequestsResponse;
import com.talvario.drivewell.model.types.FriendRequestsSentResponse;
import com.talvario.drivewell.model.types.Gender;
import com.talvario.drivewell.model.types.InviteFriendRequest;
import com.talvario.drivewell.model.types.InviteFriendsResponse;
import com.talvario.drivewell.model.types.LeaderboardFriends;
import com.talvario.drivewell.model.types.LeaderboardStateCityFriends;
import com.talvario.drivewell.model.types.LeaderboardType;
import com.talvario.drivewell.model.types.SimpleContact;
import com.talvario.drivewell.service.CLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FriendManager extends PreferenceCache {
    /**
     * readFriend reads cursor columns by position, so this order must match its indexes: 0 id, 1
     * name, 2 email, 3 score, 4 rank, 5 photo_url, 6 ehash, 7 gender, then the badge handle/text
     * pairs at 8 to 15.
     */
    static final String[] FRIEND_COLUMNS = {"id as _id", "name", "email", "score", "rank", "photo_url", "ehash", "gender", "badge_handle_0", "badge_text_0", "badge_handle_1", "badge_text_1", "badge_handle_2", "badge_text_2", "badge_handle_3", "badge_text_3"};
    /**
     * Deletes and inserts lock on this object; queries do not.
     */
    SQLiteDatabase database;
    ContactLoader sync;
    /**
     * Starts as the cached value and is replaced by storeLeaderboardFriends after a successful
     * fetch; every path that sets it assigns a non-null object.
     */
    CategoryRankings rankings;
    /**
     * Stays 0 until it is read from preferences or set by saveFriends from the entry whose
     * friendId is 0.
     */
    int myRank = 0;

    FriendManager(final ModelHost environment) {
        super(environment);
        // Opening a writable database can run FriendsDatabaseHelper.onCreate, which calls
        // onDatabaseCreated on this object while the constructor is still running.
        this.database = new FriendsDatabaseHelper(this, environment.getContext()).getWritableDatabase();
        loadRankingsCache();
        sync = new ContactLoader(environment);
    }

    @Override
    final void register() {
        super.register();
        // No network refresh runs here unless the host is ready; onAuthStateChange also calls
        // refreshAll when AUTHENTICATED arrives.
        if (environment.isReady()) {
            refreshAll(Delay.OK);
        }
        if (!environment.getConfiguration().isReleaseMode()) {
        }
    }

    public final void syncFriends(final boolean isInitialSync, final boolean a_force) {
        sync.loadContacts(isInitialSync, a_force, null);
    }

    @Override
    final void unregister() {
        super.unregister();
    }

    private void refreshAll(final Delay delay) {
        this.refreshLeaderboard(delay);
        // Friend requests are fetched only when add-friends is enabled; both fetches use the same
        // delay.
        if (environment.getModelConfiguration().isAddFriendsEnabled()) {
            fetchFriendRequests(delay, null);
        }
    }

    final void refreshLeaderboard(final Delay delay) {
        // Any type other than FRIENDS, including STATE_CITY_FRIENDS, goes to the state/city
        // endpoint.
        if (environment.getModelConfiguration().getLeaderboardType() == LeaderboardType.FRIENDS) {
            fetchFriendLeaderboard(delay, null);
        } else {
            fetchStateCityLeaderboard(delay, null);
        }
    }

    private void loadRankingsCache() {
        CategoryRankings r;
        // The cache may hold either a CategoryRankings object or a bare list; the list is wrapped
        // so both shapes end up as CategoryRankings.
        try {
            r = (CategoryRankings) readJson("FriendManager", "com.talvario.drivewell.RANKING_JSON", (new CategoryRankingsType(this)).getType());
        } catch (ClassCastException e) {
            // Fall back to reading the cached value as a plain list of rankings
            r = new CategoryRankings((List) readJson("FriendManager", "com.talvario.drivewell.RANKING_JSON", (new CategoryRankingListType(this)).getType()));
        }

        // A null result leaves an empty rankings list, so getRankings never returns null.
        if (r != null) {
            this.rankings = r;
        } else {
            this.rankings = new CategoryRankings(new ArrayList<CategoryRanking>());
        }

        final SharedPreferences prefs = environment.getPreferences();
        // Defaults to 0 when no rank has been stored yet.
        this.myRank = prefs.getInt("com.talvario.drivewell.MY_RANK", 0);
    }

    private void saveRankings(final List<CategoryRanking> rankings) {
        // Writes only the cache; the in-memory field is changed separately by setRankings in
        // storeLeaderboardFriends.
        writeJson("FriendManager", "com.talvario.drivewell.RANKING_JSON", new CategoryRankings(rankings), (new CategoryRankingsCacheType(this)).getType());
    }

    private void setRankings(final CategoryRankings r) {
        this.rankings = r;
    }

    public final int getMyRank() {
        return this.myRank;
    }

    public final CategoryRankings getRankings() {
        return this.rankings;
    }

    /**
     * The stored friend in the middle of the score order, or null when no friends are stored.
     */
    public final AppFriend getMedianProfile() {
        // Queries the whole table on the caller's thread.
        final List<AppFriend> friends = loadFriends().friends;
        // With a descending sort, size/2 takes the upper middle: 4 friends give index 2, the
        // third-highest score, and 5 friends give index 2, the exact middle.
        return friends.isEmpty() ? null : friends.get(friends.size() / 2);
    }

    @com.squareup.otto.Subscribe
    public final void onAuthStateChange(final AuthStateChange c) {
        // DEREGISTERED wipes only the friends table; the rankings cache and the stored rank stay.
        // Other states are ignored.
        switch (c) {
            case AUTHENTICATED:
                refreshAll(Delay.NONE);
                return;
            case DEREGISTERED:
                clearFriends();
                return;
            default:
                return;
        }
    }

    @com.squareup.otto.Subscribe
    public final void onAppEvent(final AppEvent app_evt) {
        switch (app_evt) {
            case PUSHED_INITIAL_LOCATION:
                // Only the STATE_CITY_FRIENDS configuration refetches on this event.
                if (environment.getModelConfiguration().getLeaderboardType() == LeaderboardType.STATE_CITY_FRIENDS) {
                    CLog.i("FriendManager", "PUSHED_INITIAL_LOCATION, pulling leaderboard");
                    fetchStateCityLeaderboard(Delay.NONE, null);
                }
                return;
            default:
                return;
        }
    }

    private void clearFriends() {
        // Each table is cleared on its own, so a failure is logged and the loop goes on.
        final String [] table_names = { "app_friends" };
        for (String tbl : table_names) {
            try {
                synchronized (this.database) {
                    this.database.delete(tbl, null, null);
                }
            } catch (Exception e) {
                CLog.w("FriendManager", e.getMessage());
            }
        }
    }

    public final void fetchFriendLeaderboard(final Delay delay, final Callback<LeaderboardFriends> callback) {
        final FriendLeaderboardTask t = new FriendLeaderboardTask(this, callback, environment);
        environment.getRemoteTaskScheduler().enqueue(t, delay, callback);
    }

    public final void loadStateCityLeaderboardAsync() {
        // Reads only the cached state/city JSON on a new thread; nothing is fetched from the
        // server.
        new Thread(new StateCityLeaderboardLoader(this)).start();
    }

    public final void fetchStateCityLeaderboard(final Delay delay, final Callback<LeaderboardStateCityFriends> callback) {
        final StateCityLeaderboardTask t = new StateCityLeaderboardTask(this, callback, environment);
        environment.getRemoteTaskScheduler().enqueue(t, delay, callback);
    }

    public final void fetchFriendRequests(final Delay delay, final Callback<FriendRequestsResponse> callback) {
        final FriendRequestsReceivedTask t = new FriendRequestsReceivedTask(this, callback, environment);
        environment.getRemoteTaskScheduler().enqueue(t, delay, callback);
    }

    public final void acceptFriendInvite(final int friendRequestId, final Callback<FriendInviteAcceptResponse> callback) {
        final FriendInviteAcceptRequest request = new FriendInviteAcceptRequest(friendRequestId);
        final AcceptFriendInviteTask acceptInviteTask = new AcceptFriendInviteTask(this, request, callback, environment);
        // Uses enqueueForced and takes no Delay, unlike the fetch methods.
        environment.getRemoteTaskScheduler().enqueueForced(acceptInviteTask, callback);
    }

    public final void acceptFriendInviteByEmail(final String matchingEmail, final Callback<FriendInviteAcceptResponse> callback) {
        // Same request as acceptFriendInvite, but the invite is identified by the matching email
        // instead of its id.
        final FriendInviteAcceptRequest request = new FriendInviteAcceptRequest(matchingEmail);
        final AcceptFriendInviteTask acceptInviteTask = new AcceptFriendInviteTask(this, request, callback, environment);
        environment.getRemoteTaskScheduler().enqueueForced(acceptInviteTask, callback);
    }

    public final void ignoreFriendInvite(final int a_invite_id, final Callback<FriendInviteIgnoreResponse> a_callback) {
        final FriendInviteIgnoreRequest request = new FriendInviteIgnoreRequest(a_invite_id);
        final PostIgnoreFriendInviteTask ignore_task = new PostIgnoreFriendInviteTask(this, request, a_callback, environment);
        environment.getRemoteTaskScheduler().enqueueForced(ignore_task, a_callback);
    }

    final void onFriendRequestsReceived(final FriendRequestsResponse response) {
        // A failed reply leaves the previously cached JSON in place.
        if (response.isSuccess) {
            writeJson("FriendManager", "com.talvario.drivewell.FRIEND_REQUESTS_RECEIVED_JSON", response, (new FriendRequestsReceivedType(this)).getType());
        }
    }

    final void onFriendRequestsSent(final FriendRequestsSentResponse response) {
        if (response.isSuccess) {
            writeJson("FriendManager", "com.talvario.drivewell.FRIEND_REQUESTS_SENT_JSON", response, (new FriendRequestsSentType(this)).getType());
        }
    }

    public final void loadFriendsAsync() {
        // Reads the table on a new thread and posts the sorted AppFriends to the bus.
        new Thread(new FriendsLoader(this)).start();
    }

    public final void inviteFriend(final InviteFriendRequest request, final SimpleContact contact, final Callback<InviteFriendsResponse> callback) {
        final InviteFriendTask t = new InviteFriendTask(request, contact, callback, environment);
        environment.getRemoteTaskScheduler().enqueueForced(t, callback);
    }

    final void onLeaderboardFriends(final LeaderboardFriends friends_response) {
        // Persistence half of a leaderboard reply; storeLeaderboardFriends handles the in-memory
        // state and the bus events.
        if (friends_response.isSuccess) {
            saveFriends(friends_response.friends);
            saveRankings(friends_response.categoryRankings);
        }
    }

    final void storeLeaderboardFriends(final LeaderboardFriends friends_response) {
        if (friends_response.isSuccess) {
            setRankings(new CategoryRankings(friends_response.categoryRankings));
            // Posts the friends in the order the server sent them, not the score order loadFriends
            // returns.
            BusProvider.getBus().post(new AppFriends(friends_response.friends));
            BusProvider.getBus().post(new CategoryRankings(friends_response.categoryRankings));
        }
    }

    final AppFriends loadFriends() {
        final List<AppFriend> friends = new ArrayList<>();
        Cursor friendsCursor = null;
        try {
            // The cursor is closed in finally, even if readFriend throws.
            friendsCursor = queryFriends();
            while (friendsCursor.moveToNext()) {
                friends.add(readFriend(friendsCursor));
            }
        } finally {
            if (friendsCursor != null) {
                friendsCursor.close();
            }
        }
        // Rows arrive ordered by name. Collections.sort is stable, so after sorting by descending
        // score, friends with equal scores keep their name order.
        if (friends.size() > 0) {
            Collections.sort(friends, new FriendScoreComparator(this));
        }
        return new AppFriends(friends);
    }

    private void saveFriends(final List<AppFriend> friends) {
        synchronized (this.database) {
            // Clearing first makes the table mirror only this reply, dropping friends the server
            // no longer returns.
            this.database.delete("app_friends", null, null);
        }
        for (AppFriend friend : friends) {
            final ContentValues val = new ContentValues();
            val.put("id", friend.friendId);
            // Name and email are trimmed; null stays null.
            val.put("name", friend.name != null ? friend.name.trim() : null);
            val.put("email", friend.email != null ? friend.email.trim() : null);
            val.put("score", friend.score);
            val.put("rank", friend.rank);
            val.put("photo_url", friend.photoUrl);
            val.put("ehash", friend.ehash);
            if (friend.gender != null) {
                // Male is stored as 1 and any other gender as 0; a null gender leaves the column
                // NULL.
                val.put("gender", Integer.valueOf(friend.gender == Gender.male ? 1 : 0));
            }
            if (friend.badges != null) {
                int i = 0;
                // Badges fill slots 0 to 3 in order; a fifth or later badge is dropped.
                for (Badge badge : friend.badges) {
                    val.put("badge_handle_" + i, badge.handle);
                    val.put("badge_text_" + i, badge.text);
                    environment.getMarketingManager().fillBadge(badge);
                    i++;
                    if (i == 4) { // no more than 4 badges allowed
                        break;
                    }
                }
            }

            synchronized (this.database) {
                // id is the primary key, so a duplicate friendId in one reply makes that insert
                // fail; SQLiteDatabase.insert returns -1 instead of throwing.
                this.database.insert("app_friends", null, val);
            }

            // entry of the current user
            if (friend.friendId == 0) {
                // The score is cast to int before storing, so 87.9 is saved as 87.
                storeInt("com.talvario.drivewell.MY_RANK", friend.rank, "FriendManager");
                storeInt("com.talvario.drivewell.MY_LEADERBOARD_SCORE", (int) friend.score, "FriendManager");
                this.myRank = friend.rank;
            }
        }
    }

    private Cursor queryFriends() {
        // The name order is only a tie order; loadFriends sorts by score.
        return this.database.query("app_friends", FRIEND_COLUMNS, null, null, null, null, "name asc", null);
    }

    private AppFriend readFriend(final Cursor friend) {
        List<Badge> badges = null;
        Badge badge;
        // i steps 0, 2, 4, 6 over the pairs at columns 8/9 to 14/15. The first NULL handle ends
        // the loop, so a friend with no badges gets null, not an empty list.
        for (int i = 0; i < 8; i += 2) {
            final String badgeHandle = friend.getString(i + 8);
            final String badgeText = friend.getString(i + 9);

            if (badgeHandle == null) break;
            if (badges == null)
                badges = new ArrayList<>();
            // Only handle and text are stored; the other Badge fields start empty and the badge
            // returned by fillBadge is kept.
            badge = new Badge(badgeHandle, 0, null, badgeText, null);
            badge = environment.getMarketingManager().fillBadge(badge);
            badges.add(badge);
        }
        Gender gender = null;
        if (!friend.isNull(7)) {
            // Stored 1 means male and any other non-NULL value means female.
            gender = (friend.getInt(7) == 1) ? Gender.male : Gender.female;
        }
        return new AppFriend(friend.getInt(0), friend.getString(1), friend.getString(2), friend.getFloat(3), friend.getInt(4), gender, friend.getString(5), friend.getString(6), badges);
    }

    /**
     * Called from FriendsDatabaseHelper.onCreate when the table is first created; it does nothing.
     */
    final void onDatabaseCreated() {}
}
