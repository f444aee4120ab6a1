/*
 * Click handler for a tips button inside a dialog: it tracks the press, dismisses the dialog it
 * was given, then opens the tips pager. Because the dismiss comes first, the dialog does not stay
 * over the new screen.
 */
package com.talvario.drivewell;

import android.app.AlertDialog;
import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class DashboardSpeedoTipsClickListener implements android.view.View.OnClickListener {
    final AlertDialog dialog;
    final DashboardFragment fragment;

    DashboardSpeedoTipsClickListener(DashboardFragment dashboardfragment, AlertDialog alertdialog) {
        fragment = dashboardfragment;
        dialog = alertdialog;
    }

    @Override
    public final void onClick(View view) {
        fragment.trackButtonPress(fragment.getString(R.string.analytics_action_dashboard_speedo_tips));
        dialog.dismiss();
        fragment.mainActivity.showFragment(TipsViewPagerFragment.TAG);
    }
}
