/*
 * Handles a tap on the standby banner by asking the main activity to show the fragment registered
 * under the name "SettingsFragment".
 */
package com.talvario.drivewell;

import android.view.View;

final class SuspendBannerClickListener  implements View.OnClickListener {

  final StandbyDateSubscriber subscriber;

  SuspendBannerClickListener(StandbyDateSubscriber subscriber){
    this.subscriber = subscriber;
  }

  @Override
  public void onClick(View v) {
    subscriber.fragment.mainActivity.showFragment("SettingsFragment");
  }

}
