/*
 * Profile row bound to Profile.lastName. It reuses the first-name icon and, unlike the first-name
 * row, sets no minimum length of its own.
 */
package com.talvario.drivewell;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Profile;

final class LastNameProfileField extends ProfileTextRow {

    final ProfileFragment fragment;

    LastNameProfileField(ProfileFragment fragment) {
        super(fragment, R.string.profile_lastname, R.string.last_name_hint, R.drawable.profile_firstname);
        this.fragment = fragment;
    }

    @Override
    final String readValue(Profile profile) {
        return profile.lastName;
    }

    @Override
    final void writeValue(Profile profile) {
        profile.lastName = getText();
    }
}
