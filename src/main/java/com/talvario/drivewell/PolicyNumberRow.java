package com.talvario.drivewell;

import android.text.InputType;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Profile;

/**
 * Optional policy-number row with a numeric keyboard. It shares the name length limit from
 * ProfileTextRow.
 */
final class PolicyNumberRow extends ProfileTextRow {
    PolicyNumberRow(ProfileFragment parent) {
        super(parent, R.string.profile_policy_number, R.string.policy_number_hint, R.drawable.profile_policy_number);
        minLength = 0; //optional text

        // This only sets the keyboard type; text that is already loaded is not checked for digits.
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    String readValue(Profile profile) {
        String val = profile.policyNumber;
        if (val != null) {
            //fit with max length
            if (val.length() > maxLength) {
                // An overlong stored number is shown cut down; the profile keeps it whole.
                return val.substring(0, maxLength);
            }
            return profile.policyNumber;
        } else {
            return null;
        }
    }

    @Override
    void writeValue(Profile profile) {
        // Empty input stores an empty string, not null, so the field is always written.
        profile.policyNumber = getText().trim();
    }
}
