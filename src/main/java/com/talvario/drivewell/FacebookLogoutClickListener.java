/*
 * Handles the Facebook disconnect button on the profile screen. It logs the press, closes the
 * Facebook session through the main activity, hides the button and shows a long confirmation
 * toast.
 */
package com.talvario.drivewell;

import android.view.View;
import android.widget.Toast;

import be.fleetanddrivercare.drivingapp.R;

class FacebookLogoutClickListener implements View.OnClickListener {

    final ProfileFragment owner;

    FacebookLogoutClickListener(ProfileFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.trackButtonPress(owner.getString(R.string.analytics_action_settings_disconnect_facebook));
        owner.mainActivity.closeFacebookSession();
        owner.facebookLogoutButton.setVisibility(View.INVISIBLE);
        Toast.makeText(owner.mainActivity, owner.getString(R.string.facebookLoggedOut), Toast.LENGTH_LONG).show();
    }
}
