/*
 * Help-link handler. It logs the press and shows a dialog titled registerHelpTitle whose body is
 * the REGISTER_EMAIL_INFO_POPUP material from the app's dialog strings.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class RegisterHelpListener implements View.OnClickListener {
        final RegisterFragment fragment;
        RegisterHelpListener(RegisterFragment fragment){
            this.fragment = fragment;
        }
        @Override
        public void onClick(View view) {
            fragment.trackButtonPress(fragment.getString(R.string.analytics_action_reg1_why_email));

            //handle help button click
            fragment.mainActivity.showDialog(fragment.getString(R.string.registerHelpTitle),
                    fragment.appComponent.getDialogStrings().getMaterial("REGISTER_EMAIL_INFO_POPUP").text, true, false);
        }
    }
