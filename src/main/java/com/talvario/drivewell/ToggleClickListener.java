/*
 * Click handler that advances the owning map fragment to the next trip. MapFragmentClickListener
 * moves the other way.
 */
package com.talvario.drivewell;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {

    final MapTripFragment owner;

    ToggleClickListener(MapTripFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.showNextTrip();
    }
}
