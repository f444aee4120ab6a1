/*
 * Reads whether navigation is disabled from its arguments and hooks the continue button to a
 * listener that shows the dashboard. While the flag is set, it locks the drawer in onResume and
 * unlocks it in onPause.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

/**
 * Instruction screen of the "enable a device tag" flow. The continue button leads to the dashboard.
 * */
public final class EnableTagInstallFragment extends DriveWellFragment {

  public static String fragmentTag = "EnableTagActivateFragment";

  // when set, the navigation drawer is locked while this screen is shown
  boolean navigationDisabled;


  /**
   * The flag travels in the arguments bundle, so it survives the system recreating the fragment;
   * onActivityCreated reads it back.
   */
  public static EnableTagInstallFragment newInstance(boolean isNavigationDisabled) {
    EnableTagInstallFragment fragment = new EnableTagInstallFragment();
    Bundle args = new Bundle();
    args.putBoolean("is_navigation_disabled", isNavigationDisabled);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    layoutId = R.layout.fragment_enable_tag_install;
    titleResId = R.string.menu_enable_tag;

  }


  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    navigationDisabled = getArguments().getBoolean("is_navigation_disabled");

    // Reuses the enableTagContinue id that the activation screen's button also uses.
    View nextBtn = fragmentView.findViewById(R.id.enableTagContinue);
    nextBtn.setOnClickListener(new EnableTagInstallClickListener(this));

  }

  @Override
  public final void onResume() {
    super.onResume();

    if (navigationDisabled) {
      mainActivity.lockDrawer();
    }




  }

  @Override
  public final void onPause() {
    super.onPause();

    if (navigationDisabled) {
      mainActivity.unlockDrawer();
    }

  }

}
