/*
 * Second login step, where the user types a PIN for an email given at creation. onCreate fills the
 * configuration fields that DriveWellFragment reads. onActivityCreated finds the views, builds the
 * hidden error box and attaches the text watcher and submit listener. Those helper classes read
 * this fragment's package-private fields directly, so onActivityCreated must run before any of
 * them fire. Two @Subscribe methods handle results: a failed AuthPinResponse fills the inline
 * error box, and an AUTHENTICATED state change opens the dashboard. The drawer is locked while the
 * screen is resumed.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.AuthPinResponse;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.ui.abstractdrawerapp.helpers.ErrorMessageDialog;
import com.talvario.drivewell.widgets.ButtonStateHelper;
import com.squareup.otto.Subscribe;

public final class AuthPinFragment extends DriveWellFragment {

    /**
     * Package-private so the listener and watcher classes in this package can reach them; all stay
     * null until onActivityCreated assigns them.
     */
    EditText pinEditText;
    ButtonStateHelper progressButton;
    RelativeLayout errorSummaryLayout;
    TextView errorSummaryText;
    TextView summaryHeaderText;

	/**
	 * Static instantiation.
	 */
	public static AuthPinFragment newInstance(String email) {
		final AuthPinFragment fragment = new AuthPinFragment();
		Bundle b = new Bundle();
		// The email travels in the arguments bundle under "email", and AuthPinSubmitClickListener
		// reads it back under that same key on each submit.
		b.putString("email", email);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Configuration fields inherited from DriveWellFragment; this login step hides the
		// toolbar.
		layoutId = R.layout.fragment_login_auth_pin;
        titleResId = R.string.menu_auth_pin;
        toolbarVisible = false;
        analyticsScreenName = getString(R.string.analytics_auth_pin);
	}

    @Subscribe
    public void onAuthPinResponse(AuthPinResponse response) {
        // The loading state is cleared for every response, success or failure.
        progressButton.setLoading(false);
        // A successful response does nothing more here; navigation waits for the AUTHENTICATED
        // state change handled in onAuthentication.
        if (!response.isSuccess) {
            trackActionResult(getString(R.string.analytics_response_authpin_failed));
            // Writes the failure into the header and text views of the inline box built in
            // onActivityCreated, using the app-server error code and title arrays and the network
            // error body string.
            new ErrorMessageDialog<AuthPinResponse>("LoginAuthPinFragment").showInline(
                    mainActivity,
                    response,
                    errorSummaryLayout,
                    summaryHeaderText,
                    errorSummaryText,
                    R.array.appserver_error_code_strings,
                    R.string.network_error_body,
                    R.array.appserver_error_title_strings);
        }
    }

    @Subscribe
    public void onAuthentication(AuthStateChange authStateChange) {
        // Any state other than AUTHENTICATED is ignored, so the user stays on this screen.
        if (authStateChange == AuthStateChange.AUTHENTICATED) {
            mainActivity.showFragment("DashboardFragment");
        }
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

        // The error box content comes from its own layout and is added into the placeholder;
        // inflating with a null parent means the root's layout attributes are not applied.
        errorSummaryLayout = (RelativeLayout) fragmentView.findViewById(R.id.errorSummaryLayout);
        LayoutInflater vi = (LayoutInflater) getActivity().getLayoutInflater();
        View errorSummary = vi.inflate(R.layout.error_summary_box, null);
        errorSummaryLayout.addView(errorSummary);

        // A tap anywhere on the box hides it; it starts hidden and only an error response shows
        // it.
        errorSummaryLayout.setOnClickListener(new AuthPinDismissErrorListener(this));
        errorSummaryLayout.setVisibility(View.GONE);

        errorSummaryText = (TextView) errorSummary.findViewById(R.id.errorSummaryTextView);
        summaryHeaderText = (TextView) errorSummary.findViewById(R.id.summaryHeaderText);

        pinEditText = (EditText) fragmentView.findViewById(R.id.loginPinEditText);

        // The button stays disabled until AuthPinTextWatcher sees exactly four characters.
        progressButton = new ButtonStateHelper(fragmentView, R.id.loginAuthPinLayout, R.id.loginAuthPinText, R.id.loginAuthPinProgress);
        progressButton.setEnabled(false);

        // The watcher also hides any shown error on every edit.
        pinEditText.addTextChangedListener(new AuthPinTextWatcher(this));

        progressButton.setOnClickListener(new AuthPinSubmitClickListener(this));
    }

	@Override
	public void onResume() {
		super.onResume();
        // The drawer is locked while this screen is in front and unlocked in onPause, with
        // syncDrawer called after each change.
        mainActivity.lockDrawer();
        syncDrawer();
    }

    @Override
    public void onPause() {
        super.onPause();
        mainActivity.unlockDrawer();
        syncDrawer();
    }



}
