package com.talvario.drivewell.ui.abstractdrawerapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.talvario.drivewell.model.bus.BusProvider;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Shows the Play services error dialog for the code given in arguments; on dismiss it posts itself
 * to the bus so the activity can accept new resolutions.
 */
public final class ErrorDialogFragment extends DialogFragment {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the error code and retrieve the appropriate dialog
        int errorCode = this.getArguments().getInt("dialog_error");
        // 1001 matches the request code the activity uses for resolutions.
        return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), errorCode, 1001);
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        BusProvider.getBus().post(this);
    }
}
