/*
 * Continue-button handler for RegisterFragment. When saveProfileIfValid saves nothing, the handler
 * preregisters with the typed e-mail, the passcode and enrollment code TRIAL. It then shows the
 * loading state.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.PreregisterRequest;

final class RegisterContinueListener implements View.OnClickListener {
        final RegisterFragment fragment;

        RegisterContinueListener(RegisterFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            fragment.trackButtonPress(fragment.getString(R.string.analytics_action_reg1_continue));
            fragment.syncDrawer();
            // A false result means no accepted terms step exists yet, so this press starts
            // preregistration instead.
            if (!fragment.saveProfileIfValid()){ //no steps happened
                //for pre-profile, save email and token
                PreregisterRequest pre = new PreregisterRequest();
                pre.email = fragment.emailEditText.getText().toString();

                // getPasscode returns null when passcodes are disabled, so no token is sent in
                // that case.
                pre.regToken = fragment.getPasscode();

                pre.enrollmentCode = "TRIAL";
                fragment.mainActivity.getServiceLifecycle().getAccountManager().preregister(pre, null); //no callback on this
                // RegisterFragment.onPreregisterResponse turns the loading state off again.
                fragment.submitButton.setLoading(true); //loading...
            }
        }
    }
