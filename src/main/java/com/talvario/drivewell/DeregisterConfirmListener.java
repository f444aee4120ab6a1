/*
 * Runs when the user confirms deregistration in the dialog built by
 * SettingsFragment.confirmDeregister. It logs value 1, disables the deregister button and starts
 * device deauthorization. StandbyDateSubscriber shows an error dialog if a failed
 * DeauthorizeDeviceResponse is posted.
 */
package com.talvario.drivewell;

import android.content.DialogInterface;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.service.CLog;

final class DeregisterConfirmListener implements DialogInterface.OnClickListener {


  final SettingsFragment fragment;
  DeregisterConfirmListener(SettingsFragment fragment){
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // getString needs an attached fragment, so if the dialog outlives the fragment, the analytics
    // event is skipped and only a warning is logged.
    if (fragment.isAdded()) {
      fragment.trackButtonPressWithValue(fragment.getString(R.string.analytics_action_settings_deregister_confirm), 1);
    } else {
      CLog.w("SettingsFragment", "The fragment is not currently added");
    }
    // Disabling the button keeps another tap from starting a second deauthorization.
    fragment.deregisterButton.setEnabled(false);

    fragment.appComponent.getDeviceSettings().deauthorizeDevice(null);
  }

}
