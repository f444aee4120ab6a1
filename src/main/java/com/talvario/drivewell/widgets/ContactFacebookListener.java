/*
 * Handles the contact dialog's Facebook button: it logs the press with value 0 under the dialog's
 * analytics label, then asks the dialog's activity to open a Facebook session.
 */
package com.talvario.drivewell.widgets;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class ContactFacebookListener implements View.OnClickListener
{
    final ContactDialog dialog;

    ContactFacebookListener(ContactDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        this.dialog.tracker.trackButtonPressWithLabel(this.dialog.analyticsLabel, this.dialog.getString(R.string.analytics_action_connect_facebook), 0);
        this.dialog.activity.openFacebookSession();
    }
}
