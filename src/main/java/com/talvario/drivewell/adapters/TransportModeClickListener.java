/*
 * Handles a click on a trip's transport mode control. Clicks are ignored while the adapter has a
 * selection set. Otherwise the trip is packed into a TripClickContext. A trip that is still
 * recording first gets an OK/Cancel prompt, and OK opens the mode picker through
 * ConfirmModeDialogListener. Any other trip opens the picker at once, but only when a current mode
 * was supplied.
 */
package com.talvario.drivewell.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.api.TripState;
import com.talvario.drivewell.model.types.ProcessedTripSummary;
import com.talvario.drivewell.model.types.UserTransportationMode;

final class TransportModeClickListener implements View.OnClickListener {
    /**
     * The trip, row view, parent and position are fixed when the listener is built; each click
     * copies them into a fresh TripClickContext.
     */
    final TripAdapter adapter;
    final ProcessedTripSummary summary;
    final View view;
    final ViewGroup parent;
    final int position;
    final UserTransportationMode mode;
    /**
     * Not read here; it is passed on to showModePicker, either directly or through
     * ConfirmModeDialogListener.
     */
    final boolean bulkMode;

    TransportModeClickListener(TripAdapter adapter, ProcessedTripSummary summary, View view, ViewGroup parent,
            int position, boolean bulkMode, UserTransportationMode mode) {
        this.adapter = adapter;
        this.summary = summary;
        this.view = view;
        this.parent = parent;
        this.position = position;
        this.bulkMode = bulkMode;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        // Do not allow any transport mode click listeners when we are in bulk edit mode.
        if (adapter.selectedDriveIds == null) {
            TripClickContext ctx = new TripClickContext(adapter, summary, view, parent, position);

            if (summary.tripState == TripState.RECORDING) {
                // Ask for confirmation before picking a mode for a trip that is still recording.
                DialogInterface.OnClickListener cancelListener = new CancelDialogListener(this);
                DialogInterface.OnClickListener confirmListener = new ConfirmModeDialogListener(this, ctx);

                AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
                builder.setTitle(R.string.selectTransporationModeRecordingDriveTitle)
                        .setMessage(R.string.selectTransporationModeRecordingDriveMessage)
                        .setPositiveButton(R.string.OK, confirmListener)
                        .setNegativeButton(R.string.Cancel, cancelListener);
                // show does not block: onClick returns at once, and the user's choice arrives
                // later through the two listeners.
                builder.show();
            } else {
                if (mode != null) {
                    adapter.showModePicker(ctx, bulkMode);
                }
            }
        }
    }

}
