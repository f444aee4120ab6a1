/*
 * Welcome screen with register and login buttons. Each records an analytics action and then asks
 * the activity to show the matching screen. While resumed, the navigation drawer is locked and the
 * navigation indicator hidden; onPause undoes both, so the two pairs of calls must stay matched.
 * Non-release builds, or any build with forceVersionDisplay set, also show the version string.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

public final class WelcomeFragment extends DriveWellFragment implements View.OnClickListener {

    /**
     * When true, shows the version text even in release mode. Nothing in this class sets it.
     */
    boolean forceVersionDisplay = false;

    public WelcomeFragment() {
        layoutId = R.layout.fragment_welcome;
    }

    public static WelcomeFragment newInstance() {
        WelcomeFragment fragment = new WelcomeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The analytics screen name is resolved from resources in onCreate because getString needs
        // the fragment attached.
        analyticsScreenName = getString(R.string.analytics_welcome);
        titleResId = R.string.menu_welcome;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentView.findViewById(R.id.register).setOnClickListener(this);
        fragmentView.findViewById(R.id.login).setOnClickListener(this);

        TextView tv = (TextView)fragmentView.findViewById(R.id.welcomeTosPrivacyPolicy);
        // Null-checked, so a layout without this view still loads.
        if (tv != null) {
            // LinkMovementMethod makes the links in the terms and privacy text respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from any view other than the two buttons fall through both checks and do nothing.
        if (v.getId() == R.id.register) {
            trackButtonPress(getString(R.string.analytics_action_welcome_new_trial));
            mainActivity.showFragment(RegisterFragment.TAG);
        }
        else if (v.getId() == R.id.login) {
            trackButtonPress(getString(R.string.analytics_action_welcome_returning_user));
            mainActivity.showFragment("LoginRequestPinFragment");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // For example, in a release build with forceVersionDisplay false, the version view is left
        // as the layout defines it.
        if (!configuration.isReleaseMode() || forceVersionDisplay) {
            String prodVersion = configuration.getProdVersionOrDev();
            TextView versionView = (TextView) fragmentView.findViewById(R.id.welcomeVersionTextView);
            versionView.setText(prodVersion);
            versionView.setVisibility(View.VISIBLE);

        }
        // Paired with onPause, which shows the indicator and unlocks the drawer again.
        mainActivity.hideNavigationIndicator();
        mainActivity.lockDrawer();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mainActivity.showNavigationIndicator();
        mainActivity.unlockDrawer();
    }
}
