/*
 * Save button handler. It copies every row's text into the fragment's held profile, starts the
 * profile update, and marks the save as pending so the next non-cached profile event is treated as
 * its reply.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

class SaveProfileClickListener implements View.OnClickListener {

    final ProfileFragment owner;

    SaveProfileClickListener(ProfileFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.trackButtonPress(owner.getString(R.string.analytics_action_profile_save));

        // bake any changes from the current edit field into the profile
        for (ProfileRow row : owner.fields) {
            row.notifyIfChanged();
            row.writeValue(owner.profile);
        }
        owner.saveButtonWidget.setLoading(true);
        owner.appComponent.getProfileManager().updateProfile(owner.profile, null);
        // onProfileChanged reads this flag to decide whether to apply the reply or show its error,
        // then clears it.
        owner.savePending = true;
        owner.syncDrawer();
    }
}
