/*
 * Saves the diagnostics checkbox state to the device settings and reports it to analytics as 1
 * when checked or 0 when unchecked. SettingsFragment makes this row visible only when the
 * configuration is not in release mode.
 */
package com.talvario.drivewell;

import android.widget.CompoundButton;

import be.fleetanddrivercare.drivingapp.R;

final class DiagnosticCheckListener  implements CompoundButton.OnCheckedChangeListener {

  final SettingsFragment fragment;

  DiagnosticCheckListener(SettingsFragment fragment){
    this.fragment = fragment;
  }


  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    fragment.appComponent.getDeviceSettings().setShowDiagnosticsPreference(isChecked);
    int diagnosticIntValue = isChecked ? 1 : 0;
    fragment.trackButtonPressWithValue(fragment.getString(R.string.analytics_action_settings_diagnostic), diagnosticIntValue);
  }

}
