/*
 * Submit handler for the request-PIN screen. It sends the typed email to the auth manager as a
 * RequestPinRequest and puts the button into its loading state, which onRequestPinResponse later
 * clears. It then resyncs the drawer, scrolls the form to the top and records the button press.
 */
package com.talvario.drivewell;

import android.view.View;
import android.widget.ScrollView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.RequestPinRequest;

final class RequestPinSubmitClickListener implements View.OnClickListener {

    final RequestPinFragment fragment;

    RequestPinSubmitClickListener(final RequestPinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        String email = fragment.emailEditText.getText().toString();

        fragment.mainActivity.getServiceLifecycle().getAuthManager().requestPin(RequestPinRequest.withEmail(email), null);

        fragment.progressButton.setLoading(true);
        // After the loading state starts, the drawer is resynced and the form's scroll view is
        // smoothly scrolled back to position 0,0.
        fragment.syncDrawer();
        ((ScrollView) fragment.fragmentView.findViewById(R.id.loginRequestPinScroll)).smoothScrollTo(0, 0);
        fragment.trackButtonPress(fragment.getString(R.string.analytics_action_requestpin_continue));
    }

}
