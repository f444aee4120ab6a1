/*
 * The rank comes from the stored settings, reached through the activity's service lifecycle, not
 * from the summary; the summary only decides whether a score exists. The quadrant's views are
 * looked up on each call.
 */
package com.talvario.drivewell.adapters;

import android.view.View;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.MainDrawerActivity;
import com.talvario.drivewell.model.types.UserSummary;

/**
 * Leaderboard quadrant binder for the friends leaderboard: the user's rank among friends shows
 * once the user has a score; without a score or a rank the quadrant shows "no rank".
 */
public final class FriendsLeaderboardAdapter extends LeaderboardAdapter {

    public FriendsLeaderboardAdapter(MainDrawerActivity activity, View fragmentView) {
        super(activity, fragmentView);
    }

    @Override
    public final void update(UserSummary summary) {
        TextView titleView = (TextView) fragmentView.findViewById(R.id.leaderboardTitle);
        View rankLayout = fragmentView.findViewById(R.id.leaderboardRelativeLayout);
        TextView rankView = (TextView) fragmentView.findViewById(R.id.leaderbordRankTextView);
        // A rank of 0 means no rank is known.
        int rank = activity.getServiceLifecycle().getSettings().getMyRank();
        // A score of 0 counts as a score, but a negative one does not. For example, score 72 with
        // rank 3 shows "3" in the theme colour, while score -1 shows "no rank" whatever the rank
        // is.
        if (summary != null && summary.score >= 0 && rank != 0) {
            titleView.setText(activity.getString(R.string.your_rank));
            rankLayout.setBackgroundResource(R.drawable.rank_dashboard);
            rankView.setText("" + rank);
            rankView.setTextColor(activity.getResources().getColor(R.color.apptheme_color));
        } else {
            titleView.setText(activity.getString(R.string.no_rank));
            rankLayout.setBackgroundResource(R.drawable.rank_dashboard_no_data);
            rankView.setText(activity.getString(R.string.dash_leaderboard_no_rank));
            rankView.setTextColor(activity.getResources().getColor(R.color.light_gray_1));
        }
    }
}
