/*
 * Opens an explanatory dialog for the foreground-service setting when its about row is tapped. The
 * title and body come straight from string resources, and no analytics event is sent.
 */
package com.talvario.drivewell;

import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class ForegroundServiceAboutListener  implements View.OnClickListener {

  final SettingsFragment fragment;
  ForegroundServiceAboutListener(SettingsFragment fragment){
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.mainActivity.showResourceDialog(R.string.settings_foreground_service,
        R.string.settings_foreground_service_body,
        true,
        false);
  }

}
