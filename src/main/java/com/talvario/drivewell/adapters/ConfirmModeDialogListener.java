/*
 * Positive button of the recording-trip confirmation prompt. It closes the prompt first and then
 * asks the adapter to open the mode picker for the saved trip context, passing on the parent
 * listener's bulk flag.
 */
package com.talvario.drivewell.adapters;

import android.content.DialogInterface;

final class ConfirmModeDialogListener implements DialogInterface.OnClickListener {
    final TripClickContext holder;
    final TransportModeClickListener parent;

    ConfirmModeDialogListener(TransportModeClickListener parent, TripClickContext holder) {
        this.parent = parent;
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        parent.adapter.showModePicker(holder, parent.bulkMode);
    }
}
