/*
 * Closes the contact dialog from its close button: it logs the press under the dialog's analytics
 * label with value 0, calls the dialog's hideKeyboard, then dismisses the fragment.
 */
package com.talvario.drivewell.widgets;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class ContactCloseListener implements View.OnClickListener
{
    final ContactDialog dialog;

    ContactCloseListener(ContactDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        dialog.tracker.trackButtonPressWithLabel(dialog.analyticsLabel, dialog.getString(R.string.analytics_action_close_button), 0);
        dialog.hideKeyboard();
        dialog.dismiss();
    }
}
