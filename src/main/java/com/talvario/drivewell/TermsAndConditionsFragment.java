/*
 * Shows a terms document as HTML in a WebView and keeps the continue button disabled until the
 * user ticks an agreement check box. The terms key and a path flag travel in the arguments bundle
 * built by newInstance and are read back in onActivityCreated. Each resume unchecks the box,
 * disables continue and attaches the listeners that keep accepted and the button in step with the
 * box. The drawer is locked while the screen is resumed and unlocked on pause.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import be.fleetanddrivercare.drivingapp.R;

public final class TermsAndConditionsFragment
extends DriveWellFragment {
    protected Button continueButton;
    protected CheckBox agreeCheckBox;
    /**
     * Mirrors the check box; written by TermsCheckBoxClickListener and read through isAccepted.
     */
    boolean accepted = false;
    String terms;
    /**
     * Read by TermsContinueClickListener to decide whether continue pops the back stack.
     */
    boolean path;
    public static String TAG = "TermsAndConditionsFragment";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.layoutId = R.layout.fragment_terms_and_conditions;
        this.titleResId = R.string.menu_terms_and_conditions;
        this.analyticsScreenName = this.getString(R.string.analytics_reg_terms);
    }

    /**
     * Both values go into the arguments bundle, which the framework keeps when it re-creates the
     * fragment; plain fields would be lost.
     */
    public static TermsAndConditionsFragment newInstance(String terms, boolean path) {
        TermsAndConditionsFragment fragment = new TermsAndConditionsFragment();
        Bundle args = new Bundle();
        args.putString("terms", terms);
        args.putBoolean("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Example: a terms value of "EN" loads the marketing material keyed "TERMS_EN".
        this.terms = this.getArguments().getString("terms");
        this.path = this.getArguments().getBoolean("path");
        WebView webView = (WebView) this.fragmentView.findViewById(R.id.termsWebView);
        // loadDataWithBaseURL takes the content as-is, so it needs neither URL-encoding nor
        // base64.
        webView.loadDataWithBaseURL(null, this.appComponent.getMarketingManager().getMaterial("TERMS_" + this.terms).text, "text/html", "UTF-8", null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.mainActivity.lockDrawer();
        this.syncDrawer();
        this.continueButton = (Button) this.fragmentView.findViewById(R.id.termsContinueButton);
        // Unlike the continue button, the check box is looked up on the activity rather than on
        // fragmentView.
        this.agreeCheckBox = (CheckBox) this.mainActivity.findViewById(R.id.agreeOnTermsCheckBox);
        this.continueButton.setEnabled(false);
        // Resets the agreement on every resume, so returning to this screen requires ticking the
        // box again.
        this.agreeCheckBox.setChecked(false);
        this.agreeCheckBox.setOnClickListener(new TermsCheckBoxClickListener(this));
        this.continueButton.setOnClickListener(new TermsContinueClickListener(this));
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.mainActivity.unlockDrawer();
    }

    public final boolean isAccepted() {
        return this.accepted;
    }
}
