/*
 * Click handler for the nickname screen. It reads and trims the nickname at click time. If the
 * isVehicleRegistrationEditable resource is true, it opens the registration screen; otherwise it
 * goes straight to activation with a null registration. The fragment's navigation flag is
 * forwarded either way.
 */
package com.talvario.drivewell;

import android.view.View;
import android.widget.EditText;

import be.fleetanddrivercare.drivingapp.R;

final class EnableTagNicknameClickListener implements View.OnClickListener {

    final EnableTagNicknameFragment fragment;
    final EditText nicknameEditText;



    EnableTagNicknameClickListener(EnableTagNicknameFragment f, EditText nickname) {
        fragment = f;
        nicknameEditText = nickname;
    }

    // continue with the registration screen if it is editable, else with the activation screen
    @Override
    public final void onClick(View view) {

        // Trimmed, so "  Van 1 " is passed on as "Van 1".
        String nickname = nicknameEditText.getText().toString().trim();

        if (fragment.getResources().getBoolean(R.bool.isVehicleRegistrationEditable)) {
            fragment.mainActivity.commitFragment(EnableTagRegistrationFragment.fragmentTag,
                    EnableTagRegistrationFragment.newInstance(fragment.navigationDisabled, nickname));
        } else {
            fragment.mainActivity.commitFragment(EnableTagActivateFragment.fragmentTag,
                    EnableTagActivateFragment.newInstance(fragment.navigationDisabled, nickname, null));
        }


    }

}
