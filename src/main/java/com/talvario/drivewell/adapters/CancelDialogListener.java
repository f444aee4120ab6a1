/*
 * Negative button of the recording-trip confirmation prompt. It only dismisses the prompt, so the
 * trip's mode is left as it was.
 */
package com.talvario.drivewell.adapters;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    final TransportModeClickListener parent;

    CancelDialogListener(TransportModeClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
