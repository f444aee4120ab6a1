/*
 * Click handler that asks the owning map fragment to show the previous trip. ToggleClickListener
 * moves the other way.
 */
package com.talvario.drivewell;

import android.view.View;

class MapFragmentClickListener implements View.OnClickListener {

    final MapTripFragment owner;

    MapFragmentClickListener(MapTripFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.showPreviousTrip();
    }
}
