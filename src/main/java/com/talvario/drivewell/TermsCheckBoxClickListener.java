/*
 * Click handler for the terms check box. It records an analytics press on every click, then copies
 * the box's checked state into the fragment's accepted flag and into the continue button's enabled
 * state.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class TermsCheckBoxClickListener
implements View.OnClickListener {
    final TermsAndConditionsFragment fragment;

    TermsCheckBoxClickListener(TermsAndConditionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.trackButtonPress(this.fragment.getString(R.string.analytics_action_reg2_accepted));
        // A CheckBox has already toggled when onClick runs, so isChecked gives the new state.
        if(this.fragment.agreeCheckBox.isChecked()) {
            this.fragment.continueButton.setEnabled(true);
            this.fragment.accepted = true;
        }
        else {
            this.fragment.continueButton.setEnabled(false);
            this.fragment.accepted = false;
        }
    }
}
