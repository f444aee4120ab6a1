/*
 * Base class for text profile rows. It replaces ProfileRow's default 50-character limit with the
 * nameMaxLength resource on both the field and the input filter, and logs a name-changed analytics
 * action when the value changes.
 */
package com.talvario.drivewell;

import be.fleetanddrivercare.drivingapp.R;

abstract class ProfileTextRow extends ProfileRow {
    ProfileTextRow(ProfileFragment parent, int titleResId, int hintResId, int iconImageResId) {
        super(parent, titleResId, hintResId, iconImageResId);
        maxLength = parent.getResources().getInteger(R.integer.nameMaxLength);
        setMaxLength(maxLength);
    }

    @Override
    void onValueChanged() {
        parent.trackActionStarted(parent.getString(R.string.analytics_action_profile_name_changed));
    }
}
