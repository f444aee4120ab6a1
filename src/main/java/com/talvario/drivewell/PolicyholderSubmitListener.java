/*
 * Register-button handler for CompleteProfileFragment. It logs the press, scrolls the form to the
 * top and switches the button into its loading state. It then copies the trimmed name into the
 * fragment's profile and passes that profile to the account manager.
 */
package com.talvario.drivewell;

import android.view.View;
import android.widget.ScrollView;

import be.fleetanddrivercare.drivingapp.R;

final class PolicyholderSubmitListener implements View.OnClickListener {
    final CompleteProfileFragment fragment;

    PolicyholderSubmitListener(CompleteProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.trackButtonPress(fragment.getString(R.string.analytics_action_completeprofile_register));
        fragment.syncDrawer();

        // scroll back to top
        ScrollView scrollView = (ScrollView) fragment.fragmentView.findViewById(R.id.registerScrollView);
        // Brings the top of the form back into view.
        scrollView.smoothScrollTo(0, 0);

        fragment.buttonHelper.setLoading(true);

        String firstName = fragment.firstNameEdit.getText().toString().trim();
        // The resource decides which profile field receives the typed name: firstName when
        // enabled, username otherwise.
        if (fragment.mainActivity.getResources().getBoolean(R.bool.isProfileFirstNameEnabled)) {
            fragment.profile.firstName = firstName;
        } else {
            fragment.profile.username = firstName;
        }
        // No callback is given, and the loading state set above is not cleared in this method.
        fragment.appComponent.getAccountManager().updateProfile(fragment.profile, null);
    }
}
