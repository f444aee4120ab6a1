/*
 * Stores whether friend-request push notifications are enabled and logs the toggle as 1 or 0. It
 * shares the notifications analytics action with NewResultsCheckListener, so the event value alone
 * does not tell the two toggles apart.
 */
package com.talvario.drivewell;

import android.widget.CompoundButton;

import be.fleetanddrivercare.drivingapp.R;

final class FriendRequestsCheckListener  implements CompoundButton.OnCheckedChangeListener {

  final SettingsFragment fragment;

  FriendRequestsCheckListener(SettingsFragment fragment){
    this.fragment = fragment;
  }


  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    fragment.appComponent.getNotificationSettings().setPushFriendRequestsEnabled(isChecked);
    int friendRequestsIntValue = isChecked ? 1 : 0;
    fragment.trackButtonPressWithValue(fragment.getString(R.string.analytics_action_settings_notifications), friendRequestsIntValue);
  }

}
