/*
 * Records an analytics event with value -1 when the user picks the negative button in the
 * deregister confirmation dialog that SettingsFragment.confirmDeregister builds.
 */
package com.talvario.drivewell;

import android.content.DialogInterface;

import be.fleetanddrivercare.drivingapp.R;

final class DeregisterCancelListener implements DialogInterface.OnClickListener {


  final SettingsFragment fragment;

  DeregisterCancelListener(SettingsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    fragment.trackButtonPressWithValue(fragment.getString(R.string.analytics_action_settings_deregister_confirm), -1);
  }

}
