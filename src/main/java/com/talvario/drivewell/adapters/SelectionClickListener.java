/*
 * Toggles one trip's drive id in the adapter's selected set on each click: an id that is present
 * is removed, and an absent one is added.
 */
package com.talvario.drivewell.adapters;

import android.view.View;

import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.model.types.ProcessedTripSummary;

final class SelectionClickListener implements View.OnClickListener
{
    final ProcessedTripSummary summary;
    final TripAdapter adapter;

    SelectionClickListener(TripAdapter adapter, ProcessedTripSummary summary)
    {
        this.adapter = adapter;
        this.summary = summary;
    }

    @Override
    public void onClick(View v)
    {
        // Trips that are still recording can never be selected, so clicks on them change nothing.
        if (summary.tripState != TripState.RECORDING)
        {
            // selectedDriveIds must be non-null here; otherwise this call throws
            // NullPointerException.
            if (adapter.selectedDriveIds.contains(summary.driveId))
            {
                adapter.selectedDriveIds.remove(summary.driveId);
            }
            else
            {
                adapter.selectedDriveIds.add(summary.driveId);
            }
        }
    }
}
