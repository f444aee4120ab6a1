/*
 * Shows an explanatory dialog for the WiFi-only upload setting when its about row is tapped. The
 * title and body come from getMarketingText, each lookup paired with a string resource, and no
 * analytics event is sent.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class WifiOnlyAboutListener implements View.OnClickListener {

  final SettingsFragment fragment;
  WifiOnlyAboutListener(SettingsFragment fragment){
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    CharSequence title = fragment.getMarketingText("UPLOAD_WIFI_ONLY_POPUP_TITLE", R.string.settings_wifi_only);
    CharSequence message = fragment.getMarketingText("UPLOAD_WIFI_ONLY_POPUP_DESCRIPTION", R.string.settings_wifi_only_body);
    fragment.mainActivity.showDialog(title,
        message,
        true,
        false);
  }

}
