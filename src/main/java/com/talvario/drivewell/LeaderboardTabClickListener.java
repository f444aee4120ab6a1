/*
 * Click handler for one leaderboard tab. It keeps the tab index given at construction and passes
 * that index to the fragment's setTitleFromResource on each tap.
 */
package com.talvario.drivewell;

import android.view.View;

final class LeaderboardTabClickListener implements View.OnClickListener {

    final LeaderboardTabsFragment fragment;
    final int tabIndex;

    LeaderboardTabClickListener(final LeaderboardTabsFragment fragment, final int tabIndex) {
        this.fragment = fragment;
        this.tabIndex = tabIndex;
    }

    @Override
    public void onClick(View view) {
        fragment.setTitleFromResource(tabIndex);
    }
}
