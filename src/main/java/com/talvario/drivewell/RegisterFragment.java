/*
 * Trial registration screen. The continue button is enabled only while the e-mail is valid and,
 * when the enableRegToken resource requires a passcode, the passcode has at least four characters.
 * The first press sends a preregister request, and a successful response opens the terms step.
 * When this screen resumes with those terms accepted, saveProfileIfValid registers a profile with
 * the same e-mail and passcode. Failures from either request appear in the inline error box, and
 * an AUTHENTICATED state change moves to the dashboard.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.util.EmailValidator;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.PreregisterResponse;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.model.types.RegisterResponse;
import com.talvario.drivewell.ui.abstractdrawerapp.helpers.ErrorMessageDialog;
import com.talvario.drivewell.widgets.ButtonStateHelper;
import com.squareup.otto.Subscribe;

/**
 * Registered as the TextWatcher of both input fields, so one handler re-checks the whole form
 * after any edit.
 */
public final class RegisterFragment extends DriveWellFragment implements TextWatcher {

    public static String TAG = "RegisterFragment";
    EditText emailEditText;
    EditText passcodeEditText;
    /**
     * Read from resources in onActivityCreated. It drives the passcode box visibility, the
     * validation rule and getPasscode.
     */
    boolean passcodeRequired = false;
    ButtonStateHelper submitButton;
    RelativeLayout errorSummaryLayout;
    TextView errorSummaryText;
    TextView summaryHeaderText;

    /**
     * Set only after a successful preregister. It stays null until then, which makes
     * saveProfileIfValid return false.
     */
    TermsAndConditionsFragment stepFragment;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.fragment_register;
        titleResId = R.string.menu_register;
        toolbarVisible = false;
        analyticsScreenName = getString(R.string.analytics_reg_trial);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        passcodeRequired = getResources().getBoolean(R.bool.enableRegToken);
        emailEditText = (EditText) fragmentView.findViewById(R.id.registerEmailEditText);
        passcodeEditText = (EditText) fragmentView.findViewById(R.id.registerPasscodeEditText);

        //watch for text change
        emailEditText.addTextChangedListener(this); //watch events
        passcodeEditText.addTextChangedListener(this);

        //enable/disable passcode box
        ViewGroup passcodeLayout = (ViewGroup) fragmentView.findViewById(R.id.registerPasscodeLayout);
        // When passcodes are off, the box is hidden and its content is ignored by validation and
        // by getPasscode.
        passcodeLayout.setVisibility(passcodeRequired ? View.VISIBLE : View.GONE);

        //error summary
        errorSummaryLayout = (RelativeLayout) fragmentView.findViewById(R.id.errorSummaryLayout);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent and then attached to the summary container, which is hidden
        // until an error arrives.
        View errorSummary = inflater.inflate(R.layout.error_summary_box, null);
        errorSummaryLayout.addView(errorSummary);
        errorSummaryLayout.setVisibility(View.GONE);
        errorSummaryLayout.setOnClickListener(new RegisterErrorDismissListener(this));
        errorSummaryText = (TextView) errorSummary.findViewById(R.id.errorSummaryTextView);
        summaryHeaderText = (TextView) errorSummary.findViewById(R.id.summaryHeaderText);

        //continue button
        submitButton = new ButtonStateHelper(fragmentView, R.id.register_button,
                R.id.standardButtonText, R.id.standardButtonLoading);
        // Stays disabled until onTextChanged sees a valid e-mail and, if required, a long enough
        // passcode.
        submitButton.setEnabled(false); //disable by default
        submitButton.setOnClickListener(new RegisterContinueListener(this));

        //help button
        TextView helpButton = (TextView) fragmentView.findViewById(R.id.registerHelp);
        helpButton.setOnClickListener(new RegisterHelpListener(this));
    }

    final String getPasscode(){
        // Returns null rather than the box text when passcodes are off, so requests carry no
        // token.
        return passcodeRequired? passcodeEditText.getText().toString():null;
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit clears the previous server error, since that error may no longer apply.
        errorSummaryLayout.setVisibility(View.GONE); //hide old error
        // Example with a passcode required: a valid e-mail and passcode "123" keep the button
        // disabled, while "1234" enables it. With passcodes off, only the e-mail check counts.
        if (EmailValidator.isValidEmail(emailEditText.getText())
                && (!passcodeRequired || passcodeEditText.getText().length() >= 4)) { //enable if valid email and passcode length >= 4
            submitButton.setEnabled(true); //enabled
        } else {
            submitButton.setEnabled(false); //disabled
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Subscribe
    public final void onPreregisterResponse(PreregisterResponse reg) {
        // Cleared first so the button leaves its loading state for both success and failure.
        submitButton.setLoading(false); //back to normal

        if (reg.isSuccess) {
            // Kept in stepFragment so that onResume can check acceptance when the user returns
            // from the terms step.
            stepFragment = TermsAndConditionsFragment.newInstance(reg.handleSuffix, true);
            mainActivity.commitFragment(TermsAndConditionsFragment.TAG, stepFragment);
        } else {
            trackActionResult(getString(R.string.analytics_response_reg1_registration_failed));
            ErrorMessageDialog<PreregisterResponse> dialog = new ErrorMessageDialog<>(TAG);
            // The error is shown in the inline summary box instead of a popup, using the server
            // error code and title string arrays.
            dialog.showInline(mainActivity, reg, errorSummaryLayout, summaryHeaderText,
                    errorSummaryText,
                    R.array.appserver_error_code_strings,
                    R.string.network_error_body,
                    R.array.appserver_error_title_strings);
        }
    }

    @Subscribe
    public final void onRegisterResponse(RegisterResponse reg) {
        // Only failures are handled here; success is followed by the AuthStateChange handler
        // below.
        if (!reg.isSuccess) {
            ErrorMessageDialog<RegisterResponse> dialog = new ErrorMessageDialog<>(TAG);
            dialog.showInline(mainActivity, reg, errorSummaryLayout, summaryHeaderText,
                    errorSummaryText,
                    R.array.appserver_error_code_strings,
                    R.string.network_error_body,
                    R.array.appserver_error_title_strings);
        }
    }

    final boolean saveProfileIfValid() {
        boolean saved=false; //saving
        // Registration goes ahead only after a terms step exists and has been accepted. Otherwise
        // the method returns false and the continue listener preregisters instead.
        if (stepFragment!=null && stepFragment.isAccepted()){
            //enough info, save profile
            Profile profile = new Profile();
            profile.email = emailEditText.getText().toString();
            profile.regToken = getPasscode();
            // No listener is passed; the outcome arrives through onRegisterResponse and
            // onAuthentication.
            appComponent.getAccountManager().register(profile, null); //save, no listener for result
            saved = true;
        }
        return saved;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.lockDrawer();
        // When the user comes back from an accepted terms step, this sends the register request
        // without another button press. Every resume with an accepted step sends one.
        saveProfileIfValid();
    }

    @Subscribe
    public final void onAuthentication(AuthStateChange change) {
        // Other state changes leave the user on this screen.
        if (change == AuthStateChange.AUTHENTICATED) {
            //we're registered
            mainActivity.showFragment("DashboardFragment");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the lock taken in onResume.
        mainActivity.unlockDrawer();
    }

}
