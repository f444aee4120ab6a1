/*
 * Negative-button handler for the tag link dialog that only dismisses it, so no link request is
 * sent and linkProgressBar stays unset.
 */
package com.talvario.drivewell;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final VehicleTagsFragment fragment;

    CancelClickListener(VehicleTagsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        dialog.dismiss();
    }
}
