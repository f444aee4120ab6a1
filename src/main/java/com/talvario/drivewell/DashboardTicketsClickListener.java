/*
 * Click handler for the dashboard tickets tile: it tracks the tickets analytics press and asks the
 * main activity to show the fragment tagged ContestInfoFragment.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class DashboardTicketsClickListener implements android.view.View.OnClickListener {
    final DashboardFragment fragment;

    DashboardTicketsClickListener(DashboardFragment dashboardfragment) {
        fragment = dashboardfragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.trackButtonPress(fragment.getString(R.string.analytics_action_dashboard_tickets));
        fragment.mainActivity.showFragment("ContestInfoFragment");
    }
}
