/*
 * Opens the scan screen when the activation screen's continue button is clicked. The nickname and
 * registration are fixed when the listener is built, while navigationDisabled is read from the
 * fragment at click time.
 */
package com.talvario.drivewell;

import android.view.View;

final class EnableTagContinueClickListener implements View.OnClickListener {

    final EnableTagActivateFragment fragment;
    final String nickname;
    final String registration;

    EnableTagContinueClickListener(EnableTagActivateFragment f, String n, String r) {
        fragment = f;
        nickname = n;
        registration = r;
    }

    // open the scan fragment with the collected nickname and registration
    @Override
    public final void onClick(View view) {
        fragment.mainActivity.commitFragment(EnableTagScanFragment.TAG,
                EnableTagScanFragment.newInstance(fragment.navigationDisabled, nickname, registration));
    }
}
