/*
 * Toggles the score breakdown from the trip header. This works only in driver mode and only while
 * the fragment is attached.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

class TripHeaderClickListener implements View.OnClickListener {

    final MapTripFragment owner;

    TripHeaderClickListener(MapTripFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        if (!owner.driverMode) {
            return;
        }
        if (owner.isAdded()) {
            if (owner.breakdownHidden) {
                // The analytics value is -1 when opening the breakdown and 1 when closing it, the
                // reverse of the trip footer listener's values.
                owner.trackButtonPressWithValue(owner.getString(R.string.analytics_action_trip_header), -1);
                owner.showScoreBreakdown();
                owner.breakdownForced = false;
            } else {
                owner.trackButtonPressWithValue(owner.getString(R.string.analytics_action_trip_header), 1);
                // Closing records that the breakdown has been learned before collapsing it, and
                // breakdownForced then stays true until the user opens it again.
                owner.markScoreBreakdownLearned();
                owner.hideScoreBreakdown();
                owner.breakdownForced = true;
            }
        }
    }
}
