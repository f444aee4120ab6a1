/*
 * Click handler for the install screen's button; it shows the dashboard by its tag through the
 * fragment's main activity.
 */
package com.talvario.drivewell;

import android.view.View;

final class EnableTagInstallClickListener implements View.OnClickListener {

    final EnableTagInstallFragment fragment;

    EnableTagInstallClickListener(EnableTagInstallFragment f) {
        fragment = f;
    }

    @Override
    public final void onClick(View view) {

        fragment.mainActivity.showFragment("DashboardFragment");

    }
}
