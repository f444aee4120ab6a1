/*
 * Lets an ordinary View, rather than a dialog button, close the AlertDialog that was given when
 * this listener was built.
 */
package com.talvario.drivewell.adapters;

import android.app.AlertDialog;
import android.view.View;

final class DismissDialogClickListener implements View.OnClickListener {
    final TripAdapter adapter;
    final AlertDialog dialog;

    DismissDialogClickListener(TripAdapter adapter, AlertDialog dialog) {
        this.adapter = adapter;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
