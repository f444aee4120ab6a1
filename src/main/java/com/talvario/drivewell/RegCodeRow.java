/*
 * Read-only row showing Profile.regToken. It cannot take focus or clicks, is valid from
 * construction, never writes to the profile and does nothing on change.
 */
package com.talvario.drivewell;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Profile;

final class RegCodeRow extends ProfileRow {
    RegCodeRow(ProfileFragment parent) {
        super(parent, R.string.profile_reg_code, R.string.empty, R.drawable.profile_idnumber);
        editText.setFocusable(false);
        editText.setClickable(false);
        // Set after super so that the default false from ProfileRow does not overwrite it.
        valid = true; //read-only field, always valid
    }

    @Override
    String readValue(Profile profile) {
        return profile.regToken;
    }

    @Override
    void writeValue(Profile profile) {
        //do nothing
    }

    @Override
    void onValueChanged() {
        //do nothing
    }
}
