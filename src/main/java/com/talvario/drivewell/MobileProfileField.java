/*
 * Profile row for the mobile number. It uses a phone keyboard and requires at least one character.
 */
package com.talvario.drivewell;

import android.text.InputType;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Profile;

final class MobileProfileField extends ProfileTextRow {

    final ProfileFragment fragment;
    MobileProfileField(ProfileFragment fragment) {
        super(fragment, R.string.profile_mobile, R.string.mobile_hint, R.drawable.profile_mobile);
        this.fragment = fragment;
        minLength = 1;
        setInputType(InputType.TYPE_CLASS_PHONE);
    }

    @Override
    final String readValue(Profile profile) {
        // an overlong mobile number is shown truncated; the profile itself keeps the full number
        if (profile.mobile != null && profile.mobile.length() > maxLength) {
            // For example, with maxLength 10, a stored "+3212345678901" is displayed as
            // "+321234567".
            return profile.mobile.substring(0, maxLength);
        }
        return profile.mobile;
    }

    @Override
    final void writeValue(Profile profile) {
        // Whitespace around the number is trimmed before it is stored in the profile.
        profile.mobile = getText().trim();
    }

}
