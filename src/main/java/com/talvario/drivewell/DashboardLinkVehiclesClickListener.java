/*
 * Click handler for the vehicle-linking banner: it opens EnableTagStartFragment, passing whether
 * the user is a starting tag user, a flag that is read again on each click.
 */
package com.talvario.drivewell;

import android.view.View;

final class DashboardLinkVehiclesClickListener implements android.view.View.OnClickListener {
    final DashboardEventHandler handler;

    DashboardLinkVehiclesClickListener(DashboardEventHandler dashboardeventhandler) {
        handler = dashboardeventhandler;
    }

    @Override
    public final void onClick(View view) {
        boolean flag = handler.fragment.appComponent.getUserConfig().isStartingTagUser();
        handler.fragment.mainActivity.commitFragment(EnableTagStartFragment.TAG, EnableTagStartFragment.newInstance(flag));
    }
}
