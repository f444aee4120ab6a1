/*
 * Click handler for the dashboard's last-trip card. It holds the event handler, for access to the
 * fragment, and the summary the card showed when the listener was bound.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.model.types.ProcessedTripSummary;

final class DashboardLastTripClickListener implements android.view.View.OnClickListener {
    final DashboardEventHandler handler;
    final ProcessedTripSummary summary;

    DashboardLastTripClickListener(DashboardEventHandler dashboardeventhandler, ProcessedTripSummary processedtripsummary) {
        handler = dashboardeventhandler;
        summary = processedtripsummary;
    }

    @Override
    public final void onClick(View view) {
        // A tag-only trip opens no map: the press is tracked with value -1 and a message dialog is
        // shown with the tag-only title and body.
        if(summary.tagOnly) {
            handler.fragment.trackButtonPressWithValue(handler.fragment.getString(R.string.analytics_action_dashboard_lasttrip), -1);
            handler.fragment.mainActivity.showMessageDialog(R.string.mapTripTagOnlyTitle, R.string.mapTripTagOnlyBody, true);
        } else {
            // Any other trip is tracked with value 1 and opens MapTripFragment at this summary's
            // position in the main activity's trip adapter.
            handler.fragment.trackButtonPressWithValue(handler.fragment.getString(R.string.analytics_action_dashboard_lasttrip), 1);
            TripAdapter tripadapter = handler.fragment.mainActivity.getTripAdapter();
            int i = tripadapter.getPosition(summary);
            handler.fragment.mainActivity.commitFragment("MapTripFragment", MapTripFragment.setTitleFromResource(i));
        }
    }
}
