/*
 * Text row bound to Profile.username. It takes its minimum and maximum lengths from the username
 * resources instead of the name limit, and saves the trimmed text.
 */
package com.talvario.drivewell;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Profile;

final class UsernameRow extends ProfileTextRow {
    UsernameRow(ProfileFragment parent) {
        super(parent, R.string.profile_username, R.string.username_hint, R.drawable.profile_firstname);
        // These lengths replace the limit ProfileTextRow set. setMaxLength then reapplies the
        // input filter so the field matches the new maxLength.
        minLength = parent.getResources().getInteger(R.integer.usernameMinLength);
        maxLength = parent.getResources().getInteger(R.integer.usernameMaxLength);
        setMaxLength(maxLength);
    }

    @Override
    String readValue(Profile profile) {
        String val = profile.username;
        if (val != null) {
            // fit with max length
            if (val.length() > maxLength) {
                // The stored username is shortened in the profile itself. A value longer than
                // maxLength is cut to its first maxLength characters and returned in that form.
                profile.username = val.substring(0, maxLength);
            }
            return profile.username;
        } else {
            return null;
        }
    }

    @Override
    void writeValue(Profile profile) {
        profile.username = getText().trim();
    }
}
