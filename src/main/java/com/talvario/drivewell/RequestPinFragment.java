/*
 * First login step, where the user enters an email to request a PIN. onCreate sets the base-class
 * configuration. onActivityCreated finds the views, builds the hidden error box, and attaches the
 * validating text watcher and submit listener. Those helpers read this fragment's package-private
 * fields, so they depend on that setup. The @Subscribe handler ends the loading state. On success
 * it opens AuthPinFragment with the typed email; on failure it shows the error inline.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.RequestPinResponse;
import com.talvario.drivewell.ui.abstractdrawerapp.helpers.ErrorMessageDialog;
import com.talvario.drivewell.widgets.ButtonStateHelper;
import com.squareup.otto.Subscribe;

public final class RequestPinFragment extends DriveWellFragment {

    /**
     * Package-private so the listener and watcher classes can reach them; all stay null until
     * onActivityCreated.
     */
    RelativeLayout errorSummaryLayout;
    TextView errorSummaryText;
    TextView summaryHeaderText;

    EditText emailEditText;
    ButtonStateHelper progressButton;

	/**
	 * Static instantiation.
	 */
	public static RequestPinFragment newInstance() {
		// No arguments are needed here, unlike AuthPinFragment, which carries the email.
		return new RequestPinFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Configuration fields inherited from DriveWellFragment; the toolbar is hidden on this
		// step.
		layoutId = R.layout.fragment_login_request_pin;
        titleResId = R.string.menu_request_pin;
        toolbarVisible = false;
        analyticsScreenName = getString(R.string.analytics_request_pin);
	}

    @Subscribe
    public void onRequestPinResponse(RequestPinResponse response) {
        // The loading state is cleared for every response, success or failure.
        progressButton.setLoading(false);
        if (response.isSuccess) {
            // The email is read from the field when the response arrives, so the next screen gets
            // whatever the field holds at that moment.
            mainActivity.commitFragment("LoginAuthPinFragment", AuthPinFragment.newInstance(emailEditText.getText().toString()));
        } else {
            trackActionResult(getString(R.string.analytics_response_requestpin_failed));

            // Fills the inline error box with the app-server error code and title arrays and the
            // network error body string.
            new ErrorMessageDialog<RequestPinResponse>("LoginRequestPinFragment").showInline(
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

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

        emailEditText = (EditText) fragmentView.findViewById(R.id.loginEmailEditText);

        progressButton = new ButtonStateHelper(fragmentView, R.id.loginRequestPinLayout, R.id.loginRequestPinText, R.id.loginRequestPinProgress);
        // Disabled until RequestPinTextWatcher sees a valid email.
        progressButton.setEnabled(false);

        // The error box content comes from its own layout, inflated with no parent and added into
        // the placeholder; it starts hidden and a tap hides it again.
        errorSummaryLayout = (RelativeLayout) fragmentView.findViewById(R.id.errorSummaryLayout);
        LayoutInflater vi = (LayoutInflater) getActivity().getLayoutInflater();
        View errorSummary = vi.inflate(R.layout.error_summary_box, null);
        errorSummaryLayout.addView(errorSummary);

        errorSummaryLayout.setOnClickListener(new RequestPinDismissErrorListener(this));
        errorSummaryLayout.setVisibility(View.GONE);

        errorSummaryText = (TextView) errorSummary.findViewById(R.id.errorSummaryTextView);
        summaryHeaderText = (TextView) errorSummary.findViewById(R.id.summaryHeaderText);

        ImageView emailImage = (ImageView) mainActivity.findViewById(R.id.loginEmailImageView);

        // The watcher re-validates the email and hides any error on each edit.
        emailEditText.addTextChangedListener(new RequestPinTextWatcher(this));
        progressButton.setOnClickListener(new RequestPinSubmitClickListener(this));
	}

	@Override
	public void onResume() {
		super.onResume();
        // The drawer is locked while this screen is in front and unlocked again in onPause.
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
