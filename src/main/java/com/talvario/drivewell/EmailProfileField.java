/*
 * Profile row that edits the user's email address. It reads and writes Profile.email, limits input
 * with an email keyboard and a maximum length from a resource, and reports each change to
 * analytics through the owning fragment.
 */
package com.talvario.drivewell;

import android.text.InputType;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Profile;

final class EmailProfileField extends ProfileTextRow {

    final ProfileFragment fragment;

    boolean requireEmail = true;

    EmailProfileField(ProfileFragment fragment) {
        super(fragment, R.string.profile_email, R.string.email_hint, R.drawable.profile_email);
        this.fragment = fragment;
        maxLength = fragment.getResources().getInteger(R.integer.emailMaxLength);
        // When anonymous registration is enabled, the email becomes optional, and an empty field
        // passes validation.
        requireEmail = !fragment.getResources().getBoolean(R.bool.isAnonymousRegistrationEnabled);
        setMaxLength(maxLength);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    @Override
    final String readValue(Profile profile) {
        return profile.email;
    }

    @Override
    final boolean isValidText(String text) {
        // Empty text is accepted only when requireEmail is false. Any other text, and empty text
        // when the email is required, must pass EmailValidator.
        return (!requireEmail && text.isEmpty()) ?
                true : com.talvario.drivewell.model.util.EmailValidator.isValidEmail(text);
    }

    @Override
    final void writeValue(Profile profile) {
        if (getText().isEmpty()) {
            // An empty field clears the email to null instead of storing an empty string.
            profile.email = null;
        } else {
            profile.email = getText();
        }
    }

    @Override
    final void onValueChanged() {
        fragment.trackActionStarted(fragment.getString(R.string.analytics_action_profile_email_changed));
    }
}
