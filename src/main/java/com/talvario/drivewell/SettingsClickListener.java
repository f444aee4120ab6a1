/*
 * On a click, asks the main activity of the parent's fragment to show the fragment named
 * "SettingsFragment".
 */
package com.talvario.drivewell;

import android.view.View;

final class SettingsClickListener implements View.OnClickListener {
    final DashboardEventHandler parent;

    SettingsClickListener(DashboardEventHandler parent) {
        this.parent = parent;
    }

    @Override
    public final void onClick(View v) {
        parent.fragment.mainActivity.showFragment("SettingsFragment");
    }
}
