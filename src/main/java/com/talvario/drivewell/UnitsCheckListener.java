/*
 * Saves the units choice with inverted logic: a checked box stores the miles preference as false.
 * Analytics get 1 when checked and 0 when unchecked.
 */
package com.talvario.drivewell;

import android.widget.CompoundButton;

import be.fleetanddrivercare.drivingapp.R;

final class UnitsCheckListener  implements CompoundButton.OnCheckedChangeListener {

  final SettingsFragment fragment;

  UnitsCheckListener(SettingsFragment fragment){
    this.fragment = fragment;
  }


  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Must stay the inverse of SettingsFragment, which sets the box from !isShowMilesPreference.
    fragment.appComponent.getDeviceSettings().setShowMilesPreference(!isChecked);
    int unitsIntValue = isChecked ? 1 : 0;
    fragment.trackButtonPressWithValue(fragment.getString(R.string.analytics_action_settings_units), unitsIntValue);
  }

}
