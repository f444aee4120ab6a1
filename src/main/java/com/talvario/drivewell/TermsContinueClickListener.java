/*
 * Click handler for the terms continue button. It records an analytics press and, when the
 * fragment's path flag is set, pops the fragment back stack.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.service.CLog;

final class TermsContinueClickListener
implements View.OnClickListener {
    final TermsAndConditionsFragment fragment;

    TermsContinueClickListener(TermsAndConditionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.trackButtonPress(this.fragment.getString(R.string.analytics_action_reg2_continue));
        // The path flag comes from the arguments passed to TermsAndConditionsFragment.newInstance.
        if(this.fragment.path) {
            this.fragment.mainActivity.popFragmentBackStack(false);
        }
        else {
            CLog.e(TermsAndConditionsFragment.TAG, "Not implemented");
        }
    }
}
