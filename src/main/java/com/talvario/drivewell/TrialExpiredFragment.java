/*
 * Screen with a single email button that leads, through TrialExpiredEmailClickListener, to the
 * contact-by-email screen. The drawer is locked in onResume and unlocked in onPause, so each lock
 * has a matching unlock.
 */
package com.talvario.drivewell;

import android.os.Bundle;

import be.fleetanddrivercare.drivingapp.R;

public final class TrialExpiredFragment
extends DriveWellFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.layoutId = R.layout.fragment_trial_expired;
        this.titleResId = R.string.menu_trial_expired;
        this.analyticsScreenName = this.getString(R.string.analytics_trial_expired);
    }

    public static TrialExpiredFragment newInstance() {
        return new TrialExpiredFragment();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.fragmentView.findViewById(R.id.emailUsButton).setOnClickListener(new TrialExpiredEmailClickListener(this));
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.mainActivity.lockDrawer();
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.mainActivity.unlockDrawer();
    }
}
