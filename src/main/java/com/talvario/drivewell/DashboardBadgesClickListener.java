/*
 * Click handler for the dashboard badges tile: it records a button press under the achievements
 * analytics action, then asks the main activity to show the fragment tagged BadgesFragment.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class DashboardBadgesClickListener implements android.view.View.OnClickListener {
    final DashboardFragment fragment;

    DashboardBadgesClickListener(DashboardFragment dashboardfragment) {
        fragment = dashboardfragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.trackButtonPress(fragment.getString(R.string.analytics_action_dashboard_achievements));
        fragment.mainActivity.showFragment("BadgesFragment");
    }
}
