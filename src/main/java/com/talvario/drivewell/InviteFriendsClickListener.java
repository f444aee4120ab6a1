/*
 * Leaderboard tap handler that asks the main activity to show the fragment named
 * "InviteFriendsFragment".
 */
package com.talvario.drivewell;

import android.view.View;

final class InviteFriendsClickListener implements View.OnClickListener {

    final LeaderboardTabsFragment fragment;

    InviteFriendsClickListener(final LeaderboardTabsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.mainActivity.showFragment("InviteFriendsFragment");
    }
}
