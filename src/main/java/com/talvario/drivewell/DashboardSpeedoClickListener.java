/*
 * Click handler for the dashboard speedometer: after tracking the speedo analytics press, it opens
 * the trip metrics popup with a null summary rather than one taken from an event.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.UserSummary;

final class DashboardSpeedoClickListener implements android.view.View.OnClickListener {
    final DashboardFragment fragment;

    DashboardSpeedoClickListener(DashboardFragment dashboardfragment) {
        fragment = dashboardfragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.trackButtonPress(fragment.getString(R.string.analytics_action_dashboard_speedo));
        fragment.showTripMetrics((UserSummary) null);
    }
}
