/*
 * Stores whether new-results push notifications are enabled and logs the toggle as 1 or 0. The
 * event uses the same notifications analytics action as FriendRequestsCheckListener, so the action
 * name alone does not say which toggle changed.
 */
package com.talvario.drivewell;

import android.widget.CompoundButton;

import be.fleetanddrivercare.drivingapp.R;

final class NewResultsCheckListener  implements CompoundButton.OnCheckedChangeListener {

  final SettingsFragment fragment;

  NewResultsCheckListener(SettingsFragment fragment){
    this.fragment = fragment;
  }


  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    fragment.appComponent.getNotificationSettings().setPushNewResultsEnabled(isChecked);
    int newResultsIntValue = isChecked ? 1 : 0;
    fragment.trackButtonPressWithValue(fragment.getString(R.string.analytics_action_settings_notifications), newResultsIntValue);
  }

}
