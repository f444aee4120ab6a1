/*
 * Profile row bound to Profile.firstName. It has a minimum length read from an integer resource,
 * and the edited text is written back as typed.
 */
package com.talvario.drivewell;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Profile;

final class FirstNameProfileField extends ProfileTextRow {

    final ProfileFragment fragment;

    FirstNameProfileField(ProfileFragment fragment) {
        super(fragment, R.string.profile_firstname, R.string.first_name_hint, R.drawable.profile_firstname);
        this.fragment = fragment;
        minLength = fragment.getResources().getInteger(R.integer.profileFirstNameMinLength);
    }

    @Override
    final String readValue(Profile profile) {
        return profile.firstName;
    }

    @Override
    final void writeValue(Profile profile) {
        // Unlike the mobile and group id rows, the text is stored without trimming.
        profile.firstName = getText();
    }

}
