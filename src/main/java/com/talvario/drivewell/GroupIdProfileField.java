/*
 * Profile row for the group id, which uses a numeric keyboard and may be left blank.
 */
package com.talvario.drivewell;

import android.text.InputType;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Profile;

final class GroupIdProfileField extends ProfileTextRow {

    final ProfileFragment fragment;

    GroupIdProfileField(ProfileFragment fragment) {
        super(fragment, R.string.profile_group_id, R.string.group_id_hint, R.drawable.profile_groupid);
        this.fragment = fragment;
        minLength = 0; // group id can be blank
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    final String readValue(Profile profile) {
        // an overlong group id is truncated in the profile itself
        if (profile.groupId != null && profile.groupId.length() > maxLength) {
            // For example, with maxLength 8, the stored id "1234567890" becomes "12345678" in the
            // profile itself, so the dropped digits cannot come back on save.
            profile.groupId = profile.groupId.substring(0, maxLength);
        }
        return profile.groupId;
    }

    @Override
    final void writeValue(Profile profile) {
        // Surrounding whitespace is trimmed, and a blank field stores an empty string rather than
        // null.
        profile.groupId = getText().trim();
    }

}
