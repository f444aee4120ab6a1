/*
 * Shows a profile-completion screen where the user must enter a first name before going on, with
 * the submit button disabled until the name reaches the configured minimum length.
 * onActivityCreated wires the views and listeners. onResume locks the drawer and back press and
 * starts a background refresh of the user summary, and onPause undoes both locks and stores the
 * Wi-Fi upload toggle. Profile results arrive through the event-bus subscriber onProfileChanged.
 * For a cached profile it prefills the name field; for a live result it closes the screen on
 * success or shows an error box.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.widgets.ButtonStateHelper;
import com.talvario.drivewell.widgets.LengthTextWatcher;

public final class CompleteProfileFragment extends DriveWellFragment {
    ButtonStateHelper buttonHelper;
    EditText firstNameEdit;
    TextView errorSummaryText;
    RelativeLayout errorSummaryLayout;
    TextView summaryHeaderText;
    Profile profile;

    public static CompleteProfileFragment newInstance() {
        return new CompleteProfileFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.layoutId = R.layout.fragment_complete_profile;
        this.titleResId = R.string.menu_profile;
        this.toolbarVisible = false;
        this.analyticsScreenName = getString(R.string.analytics_complete_profile);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.firstNameEdit = (EditText) this.fragmentView.findViewById(R.id.registerFirstNameEditText);
        this.buttonHelper = new ButtonStateHelper(this.fragmentView, R.id.register_button, R.id.standardButtonText, R.id.standardButtonLoading);
        this.errorSummaryLayout = (RelativeLayout) this.fragmentView.findViewById(R.id.errorSummaryLayout);
        this.errorSummaryLayout.setOnClickListener(new HideOnClickListener(this));
        // The error box contents are inflated without a parent and added to the layout, which
        // starts hidden (8 is View.GONE) until a submit fails.
        View errorSummaryContents = getActivity().getLayoutInflater().inflate(R.layout.error_summary_box, null);
        this.errorSummaryLayout.addView(errorSummaryContents);
        this.errorSummaryLayout.setVisibility(8);
        this.errorSummaryText = (TextView) errorSummaryContents.findViewById(R.id.errorSummaryTextView);
        this.summaryHeaderText = (TextView) errorSummaryContents.findViewById(R.id.summaryHeaderText);
        // The minimum comes from the usernameMinLength resource, the same bound onProfileChanged
        // uses when it suggests a name from the email.
        this.firstNameEdit.addTextChangedListener(new LengthTextWatcher(getResources().getInteger(R.integer.usernameMinLength), -1, this.buttonHelper));
        this.buttonHelper.setOnClickListener(new PolicyholderSubmitListener(this));
        // The button starts disabled because the name field is still empty at this point.
        this.buttonHelper.setEnabled(false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Drawer and back press stay locked while this screen is shown, so the user cannot
        // navigate away; onPause restores both.
        this.mainActivity.lockDrawer();
        syncDrawer();
        this.appComponent.getProfileManager().refreshUserSummaryInBackground();
        this.mainActivity.setBackPressEnabled(false);
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.mainActivity.unlockDrawer();
        this.mainActivity.setBackPressEnabled(true);
        // The Wi-Fi toggle is saved on every pause, not on submit, so it is stored whenever the
        // screen is left, whether or not a profile was sent.
        boolean isLowPriority = isSwitchChecked(R.id.registerWifiToggleButton);
        this.configuration.setUploadOnWifiOnly(isLowPriority);
        syncDrawer();
    }

    @com.squareup.otto.Subscribe
    public final void onProfileChanged(Profile profile) {
        this.profile = profile;
        // A cached profile only serves to prefill the name field; it never completes the flow or
        // closes the screen.
        if (profile.isCached()) {
            // The field is prefilled only when the user has typed nothing, so typed input is never
            // overwritten.
            if (this.firstNameEdit.getText().length() == 0) {
                trackActionResult(getString(R.string.analytics_response_completeprofile_username_failed));
                this.profile = profile;
                // Suggest the local part of the email address as the user name
                String[] parts = profile.email.split("@");
                if (parts[0].trim().length() >= getResources().getInteger(R.integer.usernameMinLength)) {
                    this.firstNameEdit.setText(parts[0]);
                    return;
                }
                return;
            }
            return;
        }
        // A successful live result completes the profile and pops the screen only if it carries a
        // non-empty first name; otherwise the screen stays as it is.
        if (profile.isSuccess) {
            if (!(profile.firstName == null || profile.firstName.length() <= 0)) {
                this.appComponent.getProfileManager().setProfileComplete(true);
                this.mainActivity.popFragmentBackStack(false);
            }
        } else {
            // On failure the button leaves its loading state, and the error box shows the network
            // error body with its header hidden (0 is View.VISIBLE, 8 is View.GONE).
            this.buttonHelper.setLoading(false);
            trackActionResult(getString(R.string.analytics_response_completeprofile_failed));
            this.errorSummaryText.setText(getString(R.string.network_error_body));
            this.errorSummaryLayout.setVisibility(0);
            this.summaryHeaderText.setVisibility(8);
        }
    }
}
