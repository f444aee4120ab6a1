/*
 * Toggles the map fragment's trip footer with an animation, chosen by whether the footer is
 * currently shown.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

class TripFooterClickListener implements View.OnClickListener {

    final MapTripFragment owner;

    TripFooterClickListener(MapTripFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // Clicks that arrive after the fragment is detached are ignored, because getString needs
        // an attached fragment.
        if (owner.isAdded()) {
            if (owner.footerAnimatedShown) {
                // The analytics value is -1 when hiding the footer and 1 when showing it.
                owner.trackButtonPressWithValue(owner.getString(R.string.analytics_action_trip_footer), -1);
                owner.hideFooterAnimated();
            } else {
                owner.trackButtonPressWithValue(owner.getString(R.string.analytics_action_trip_footer), 1);
                owner.showFooterAnimated();
            }
        }
    }
}
