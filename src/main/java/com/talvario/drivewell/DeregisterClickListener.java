/*
 * Handles a tap on the settings deregister button. It logs the press for analytics first, then
 * asks the fragment to show either the confirmation dialog or the no-network message.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class DeregisterClickListener implements View.OnClickListener {

  final SettingsFragment fragment;
  DeregisterClickListener(SettingsFragment fragment){
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.trackButtonPress(fragment.getString(R.string.analytics_action_settings_deregister));
    fragment.confirmDeregister();
  }

}
