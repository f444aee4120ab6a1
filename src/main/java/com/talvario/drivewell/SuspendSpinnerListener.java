/*
 * Saves a newly chosen standby duration from the suspend spinner, converting the position to
 * minutes through SettingsFragment, and then asks the suspend settings to refresh.
 */
package com.talvario.drivewell;

import android.view.View;
import android.widget.AdapterView;

final class SuspendSpinnerListener implements AdapterView.OnItemSelectedListener {

  final SettingsFragment fragment;

  SuspendSpinnerListener(SettingsFragment fragment){
    this.fragment = fragment;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Comparing with suspendIndex skips a callback for the position already stored, including the
    // one SettingsFragment selects from the saved minutes. For example, reselecting stored index 2
    // does nothing.
    if (fragment.suspendIndex != position) {
      fragment.suspendIndex = position;
      int minutes = fragment.getSuspendMinutesAt(position);
      fragment.appComponent.getSuspendSettings().setStandbyMinutes(minutes);
      fragment.appComponent.getSuspendSettings().refreshStandby();
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }
}
