/*
 * Click handler for the dashboard rankings tile: it records the rankings analytics press, then
 * asks the main activity to show the fragment tagged LeaderboardFragment.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class DashboardRankingsClickListener implements android.view.View.OnClickListener {
    final DashboardFragment fragment;

    DashboardRankingsClickListener(DashboardFragment dashboardfragment) {
        fragment = dashboardfragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.trackButtonPress(fragment.getString(R.string.analytics_action_dashboard_rankings));
        fragment.mainActivity.showFragment("LeaderboardFragment");
    }
}
