package com.talvario.drivewell.ui.abstractdrawerapp.helpers;

import android.content.DialogInterface;

/**
 * Listener that cancels the dialog when its button is clicked.
 */
final class DismissListener implements DialogInterface.OnClickListener {
    /**
     * Stored but not used by onClick.
     */
    final ErrorMessageDialog owner;

    DismissListener(ErrorMessageDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        // Cancel, rather than dismiss, so any cancel listener on the dialog also fires.
        dialog.cancel();
    }
}
