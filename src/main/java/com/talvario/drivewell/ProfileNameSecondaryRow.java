/*
 * Required text row bound to Profile.nameSecondary. It needs at least one non-blank character,
 * uses the name length limit set by ProfileTextRow, and writes the trimmed text back on save.
 */
package com.talvario.drivewell;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Profile;

final class ProfileNameSecondaryRow extends ProfileTextRow {
    ProfileNameSecondaryRow(ProfileFragment parent) {
        super(parent, R.string.profile_name_secondary, R.string.name_secondary_hint, R.drawable.profile_firstname);
        minLength = 1; //required
    }

    @Override
    String readValue(Profile profile) {
        String val = profile.nameSecondary;
        if (val != null) {
            //fit with max length
            if (val.length() > maxLength) {
                // The profile field itself is shortened. A 60-character value with maxLength 50
                // becomes 50 characters in both the profile and the returned value.
                profile.nameSecondary = val.substring(0, maxLength);
            }
            return profile.nameSecondary;
        } else {
            return null;
        }
    }

    @Override
    void writeValue(Profile profile) {
        profile.nameSecondary = getText().trim();
    }
}
