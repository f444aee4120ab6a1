/*
 * Negative-button handler for the registration dialog that closes it without reading the four
 * fields, so nothing reaches the vehicle manager.
 */
package com.talvario.drivewell;

import android.content.DialogInterface;

final class CancelRegistrationListener implements DialogInterface.OnClickListener {
    final VehiclesFragment fragment;

    CancelRegistrationListener(VehiclesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        dialog.dismiss();
    }
}
