/*
 * Writes the foreground-service checkbox state straight into the configuration. Unlike the other
 * settings toggles, it sends no analytics event.
 */
package com.talvario.drivewell;

import android.widget.CompoundButton;

final class ForegroundServiceCheckListener implements CompoundButton.OnCheckedChangeListener {

  final SettingsFragment fragment;
  ForegroundServiceCheckListener(SettingsFragment fragment){
    this.fragment = fragment;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    fragment.configuration.setServiceForeground(isChecked);
  }

}
