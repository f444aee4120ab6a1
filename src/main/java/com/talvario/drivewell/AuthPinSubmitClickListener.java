/*
 * Submit handler for the PIN screen. It reads the PIN from the field and the email from the
 * fragment's arguments, sends both to the auth manager in an AuthPinRequest, and puts the button
 * into its loading state until onAuthPinResponse clears it.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.AuthPinRequest;

final class AuthPinSubmitClickListener implements View.OnClickListener {

    final AuthPinFragment fragment;

    AuthPinSubmitClickListener(final AuthPinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        String pin = fragment.pinEditText.getText().toString();
        // Arguments exist only when the fragment was built through AuthPinFragment.newInstance;
        // otherwise getArguments returns null.
        String email = fragment.getArguments().getString("email");

        fragment.mainActivity.getServiceLifecycle().getAuthManager().authenticatePin(new AuthPinRequest(pin).withEmail(email), null);

        fragment.progressButton.setLoading(true);
        fragment.trackButtonPress(fragment.getString(R.string.analytics_action_authpin_continue));
    }

}
