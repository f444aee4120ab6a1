package com.talvario.drivewell;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Profile;

/**
 * Text row for the primary name; the field is required, so a value of only spaces fails
 * validation.
 */
final class ProfileNamePrimaryRow extends ProfileTextRow {
    ProfileNamePrimaryRow(ProfileFragment parent) {
        super(parent, R.string.profile_name_primary, R.string.name_primary_hint, R.drawable.profile_firstname);
        minLength = 1; //required
    }

    @Override
    String readValue(Profile profile) {
        String val = profile.namePrimary;
        //fit with max length
        if (val != null) {
            // A stored value longer than maxLength is shown cut down; the profile keeps it whole.
            if (val.length() > maxLength) {
                return val.substring(0, maxLength);
            }
            return profile.namePrimary;
        } else {
            return null;
        }
    }

    @Override
    void writeValue(Profile profile) {
        // The trimmed text is stored, so leading and trailing spaces never reach the profile.
        profile.namePrimary = getText().trim();
    }
}
