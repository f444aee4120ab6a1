/*
 * Click handler for the email button on the trial-expired screen: logs an analytics press and asks
 * the main activity to show the fragment named "ContactUsByEmailFragment".
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class TrialExpiredEmailClickListener
implements View.OnClickListener {
    final TrialExpiredFragment fragment;

    TrialExpiredEmailClickListener(TrialExpiredFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.trackButtonPress(this.fragment.getString(R.string.analytics_action_help_email));
        this.fragment.mainActivity.showFragment("ContactUsByEmailFragment");
    }
}
