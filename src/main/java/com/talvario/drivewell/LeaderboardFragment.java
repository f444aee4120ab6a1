/*
 * Shows the user's friends as a leaderboard list. onResume asks the friends manager to load
 * friends and fetch the leaderboard. The result arrives through the event-bus subscriber
 * onAppFriendsLoaded, which refills LeaderboardAdapter2 and switches from the spinner to either
 * the list or a no-friends message. The options menu offers sharing, with title, URL and text
 * taken from string materials, and an invite action that routes to the contacts invite screen or
 * the general invite screen.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.adapters.LeaderboardAdapter2;
import com.talvario.drivewell.model.types.AppFriends;
import com.talvario.drivewell.model.types.Delay;

public final class LeaderboardFragment extends DriveWellFragment {
    LeaderboardAdapter2 adapter;
    boolean addFriendsEnabled;
    ProgressBar loadingBar;
    ListView leaderboardList;
    TextView noFriendsText;

    public static LeaderboardFragment newInstance() {
        return new LeaderboardFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.layoutId = R.layout.fragment_leaderboard;
        this.titleResId = R.string.menu_leaderboard;
        this.analyticsScreenName = getString(R.string.analytics_leaderboard);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read once here and used both by the adapter and to hide the invite menu item in
        // onPrepareOptionsMenu.
        this.addFriendsEnabled = getResources().getBoolean(R.bool.enableAddFriends);
        this.leaderboardList = (ListView) this.fragmentView.findViewById(R.id.leaderboard);
        this.adapter = new LeaderboardAdapter2(this.mainActivity, this, this.leaderboardList, this.addFriendsEnabled);
        this.loadingBar = (ProgressBar) this.fragmentView.findViewById(R.id.leaderboardLoading);
        this.noFriendsText = (TextView) this.fragmentView.findViewById(R.id.leaderboardNoFriendsFound);
        this.leaderboardList.setAdapter(this.adapter);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Both requests are made on every resume, not only on the first one.
        this.appComponent.getFriendsManager().loadFriendsAsync();
        this.appComponent.getFriendsManager().fetchFriendLeaderboard(Delay.OK, null);
    }

    @com.squareup.otto.Subscribe
    public final void onAppFriendsLoaded(AppFriends appFriends) {
        // The adapter is cleared first, so a null or empty result leaves no stale rows. The median
        // profile is set before any rows are added.
        this.adapter.clear();
        if (appFriends == null || appFriends.size() <= 0) {
            showContent(false);
        } else {
            this.adapter.setMedianProfile(this.appComponent.getFriendsManager().getMedianProfile());
            this.adapter.addAll(appFriends.friends);
            showContent(true);
        }
        // notifyDataSetChanged runs in both branches, so an emptied list redraws too.
        this.adapter.notifyDataSetChanged();
    }

    private void showContent(boolean haveFriends) {
        // The spinner hides in either case; 0 is View.VISIBLE and 8 is View.GONE.
        this.loadingBar.setVisibility(8);
        if (haveFriends) {
            this.leaderboardList.setVisibility(0);
            this.noFriendsText.setVisibility(8);
            return;
        }
        this.leaderboardList.setVisibility(8);
        this.noFriendsText.setVisibility(0);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_share, menu);
        inflater.inflate(R.menu.menu_invite_friends, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // With add-friends disabled, the invite item is hidden; the null checks cover a menu that
        // lacks the item.
        if (!this.addFriendsEnabled) {
            MenuItem item_invite_friends = menu.findItem(R.id.menu_invite_friends);
            if (item_invite_friends != null) {
                item_invite_friends.setVisible(false);
            }
        }
        MenuItem item_share = menu.findItem(R.id.menu_share);
        if (item_share != null) {
            // Share visibility follows isShareEnabled each time the menu is prepared. The
            // SHARE_TITLE_LEADERBOARD title is applied only when the item is shown.
            item_share.setVisible(this.mainActivity.isShareEnabled());
            if (this.mainActivity.isShareEnabled()) {
                item_share.setTitle(this.appComponent.getStrings().getMaterial("SHARE_TITLE_LEADERBOARD").text);
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_invite_friends:
                inviteFriends();
                break;
            case R.id.menu_share:
                trackButtonPress(getString(R.string.analytics_action_leaderboard_share));
                // Title, URL and text come from three separate string materials, and the last
                // argument is passed as null.
                this.mainActivity.shareContent(this.appComponent.getStrings().getMaterial("SHARE_TITLE_LEADERBOARD").text, this.appComponent.getStrings().getMaterial("SHARE_URL").text, this.appComponent.getStrings().getMaterial("SHARE_TEXT_LEADERBOARD").text, null);
                break;
        }
        // super.onOptionsItemSelected is called after either case, so base handling still runs for
        // both items.
        return super.onOptionsItemSelected(item);
    }

    public final void inviteFriends() {
        // Going straight to contacts needs both conditions: the activity must allow contact
        // invites, and READ_CONTACTS must be granted (0). Otherwise, for example before the
        // permission is given, InviteFriendsFragment opens instead.
        if (this.mainActivity.canInviteFromContacts() && android.support.v4.app.ActivityCompat.checkSelfPermission(this.mainActivity, "android.permission.READ_CONTACTS") == 0) {
            this.mainActivity.showFragment("InviteFriendsFromContactsFragment");
        } else {
            this.mainActivity.showFragment("InviteFriendsFragment");
        }
    }
}
