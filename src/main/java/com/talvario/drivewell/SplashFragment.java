/*
 * Splash screen fragment shown without a toolbar. While it is resumed, the main activity runs its
 * splash timer and app-state check; onPause stops both, so leaving the screen early cancels them.
 */
package com.talvario.drivewell;

import android.os.Bundle;

import be.fleetanddrivercare.drivingapp.R;

public final class SplashFragment extends DriveWellFragment {

  public static SplashFragment newInstance() {
    SplashFragment fragment = new SplashFragment();

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    analyticsScreenName = getString(R.string.analytics_splash);

    layoutId = R.layout.fragment_splash;
    titleResId = R.string.menu_splash;
    toolbarVisible = false;
  }


  @Override
  public void onResume() {
    super.onResume();

    mainActivity.startSplashTimer();
    mainActivity.checkAppState();
  }

  @Override
  public void onPause() {
    super.onPause();

    mainActivity.stopSplashTimer();
    mainActivity.cancelAppCheck();
  }
}
