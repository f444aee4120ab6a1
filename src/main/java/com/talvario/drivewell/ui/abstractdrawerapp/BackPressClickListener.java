package com.talvario.drivewell.ui.abstractdrawerapp;

import android.content.DialogInterface;

/**
 * OK-button listener for message dialogs; when the flag is set, it acts like a Back press.
 */
final class BackPressClickListener implements DialogInterface.OnClickListener {
    final AbstractDrawerActivity activity;
    final boolean backOnClick;

    BackPressClickListener(AbstractDrawerActivity activity, boolean backOnClick) {
        this.activity = activity;
        this.backOnClick = backOnClick;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (backOnClick) {
            activity.onBackPressed();
        }
    }

}
