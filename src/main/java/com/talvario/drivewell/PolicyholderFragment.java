/*
 * Registration screen for policyholders. After the base fragment inflates fragment_policyholder,
 * onActivityCreated looks up the policy, e-mail and activation-code fields and the register
 * button. It then fills the error area with the shared error_summary_box layout and keeps that
 * area hidden. The drawer is locked while the screen is resumed and unlocked on pause, and
 * syncDrawer runs after each change.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

/**
 * Registration screen asking for policy number, e-mail and activation code.
 */
public final class PolicyholderFragment extends DriveWellFragment {

    private EditText policyEditText;
    private EditText emailEditText;
    private EditText activationCodeEditText;
    private Button registerButton;
    /**
     * Container that receives the inflated error box; its visibility controls whether any error is
     * shown.
     */
    private RelativeLayout errorSummaryLayout;
    private TextView errorSummaryText;

    public static PolicyholderFragment newInstance() {
        return new PolicyholderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.fragment_policyholder;
        titleResId = R.string.get_started;
        toolbarVisible = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        policyEditText = (EditText) fragmentView.findViewById(R.id.registerPolicyEditText);
        emailEditText = (EditText) fragmentView.findViewById(R.id.registerEmailEditText);
        activationCodeEditText = (EditText) fragmentView.findViewById(R.id.activationCodeEditText);
        registerButton = (Button) fragmentView.findViewById(R.id.register_button);

        errorSummaryLayout = (RelativeLayout) fragmentView.findViewById(R.id.errorSummaryLayout);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent and then added by hand, so the container owns the box as its
        // child.
        View view = inflater.inflate(R.layout.error_summary_box, null);
        errorSummaryLayout.addView(view);
        // Hidden at start so that no empty error box appears before anything has failed.
        errorSummaryLayout.setVisibility(View.GONE);
        errorSummaryText = (TextView) view.findViewById(R.id.errorSummaryTextView);
    }


    @Override
    public void onResume() {
        super.onResume();
        mainActivity.lockDrawer();
        // Called after the lock so the drawer's displayed state reflects the new lock.
        syncDrawer();
    }

    @Override
    public void onPause() {
        super.onPause();
        mainActivity.unlockDrawer();
        syncDrawer();
    }

}
