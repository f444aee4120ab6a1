/*
 * Click handler for the registration screen. It opens the activation screen with the nickname
 * fixed at construction, the fragment's navigation flag, and the registration string read from the
 * four fields at the moment of the click.
 */
package com.talvario.drivewell;

import android.view.View;

final class EnableTagRegistrationClickListener implements View.OnClickListener {

  final EnableTagRegistrationFragment fragment;
  final String nickname;

  EnableTagRegistrationClickListener(EnableTagRegistrationFragment f, String n) {
    fragment = f;
    nickname = n;
  }

  // continue with the activation screen
  @Override
  public final void onClick(View view) {
    fragment.mainActivity.commitFragment(EnableTagActivateFragment.fragmentTag,
        EnableTagActivateFragment.newInstance(fragment.navigationDisabled, nickname,
            fragment.getRegistration()));
  }
}
