/*
 * Handles the badge share button by posting the dialog's screenshot_area view on the shared event
 * bus; what happens next is left to whatever subscriber receives that view.
 */
package com.talvario.drivewell.widgets;

import android.app.Dialog;
import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.bus.BusProvider;

final class BadgeShareListener implements View.OnClickListener
{
    final BadgeDialog owner;
    final Dialog dialog;

    BadgeShareListener(BadgeDialog owner, Dialog dialog)
    {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        BusProvider.getBus().post(dialog.findViewById(R.id.screenshot_area));
    }
}
