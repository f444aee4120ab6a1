/*
 * Click handler for the dashboard distractions tile: it logs the distractions analytics action as
 * a button press, then opens the tips pager through the main activity using
 * TipsViewPagerFragment.TAG.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class DashboardDistractionsClickListener implements android.view.View.OnClickListener {
    final DashboardFragment fragment;

    DashboardDistractionsClickListener(DashboardFragment dashboardfragment) {
        fragment = dashboardfragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.trackButtonPress(fragment.getString(R.string.analytics_action_dashboard_distractions));
        fragment.mainActivity.showFragment(TipsViewPagerFragment.TAG);
    }
}
