/*
 * Forwards each drawer list click to NavigationDrawerFragment.selectItem with only the adapter
 * position, ignoring the clicked view and the row id.
 */
package com.talvario.drivewell.ui.abstractdrawerapp;

import android.view.View;
import android.widget.AdapterView;

final class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    final NavigationDrawerFragment navigationDrawerFragment;

    DrawerItemClickListener(NavigationDrawerFragment navigationDrawerFragment) {
        this.navigationDrawerFragment = navigationDrawerFragment;
    }

    @Override public final void onItemClick(
            final AdapterView<?> parent,
            final View view,
            final int position,
            final long id) {
        navigationDrawerFragment.selectItem(position);
    }
}
