/*
 * Writes the WiFi-only upload choice into the configuration, the same value SettingsFragment reads
 * to fill the checkbox. It logs the choice to analytics as 1 when checked or 0 when unchecked.
 */
package com.talvario.drivewell;

import android.widget.CompoundButton;

import be.fleetanddrivercare.drivingapp.R;

final class WifiOnlyCheckListener implements CompoundButton.OnCheckedChangeListener {


  final SettingsFragment fragment;

  WifiOnlyCheckListener(SettingsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    fragment.configuration.setUploadOnWifiOnly(isChecked);

    int wifiIntValue = isChecked ? 1 : 0;
    fragment.trackButtonPressWithValue(fragment.getString(R.string.analytics_action_settings_wifi), wifiIntValue);
  }

}
