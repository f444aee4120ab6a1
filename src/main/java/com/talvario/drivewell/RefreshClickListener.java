/*
 * Handles the refresh button on the tag list: it shows the button's spinner and asks the event
 * store for fresh tag and link states.
 */
package com.talvario.drivewell;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
    final VehicleTagsFragment fragment;

    RefreshClickListener(VehicleTagsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view)
    {
        // Skipped while a link request is pending, that is while linkProgressBar is non-null. The
        // spinner is stopped again in onVehicleTagsChanged.
        if (fragment.linkProgressBar == null)
        {
            fragment.refreshLayout.showProgress(true);
            fragment.appComponent.getEventStore().requestUpdate(); // refresh tag and link states
        }
    }
}
