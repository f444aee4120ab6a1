/*
 * Extends the support library's drawer toggle to swap the toolbar title as the drawer moves.
 * Closing shows the activity's pending title, which AbstractFragment.onResume sets, and opening
 * shows the activity's own title text. Both paths invalidate the options menu, and the first
 * opening records in preferences that the user has seen the drawer.
 */
package com.talvario.drivewell.ui.abstractdrawerapp;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

final class DrawerToggle extends android.support.v7.app.ActionBarDrawerToggle {
    final NavigationDrawerFragment navigationDrawerFragment;

    DrawerToggle(NavigationDrawerFragment navigationDrawerFragment, Activity activity, DrawerLayout drawerLayout,
                 int open_drawer, int close_drawer) {
        super(activity, drawerLayout, open_drawer, close_drawer);
        this.navigationDrawerFragment = navigationDrawerFragment;
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);

        // When the fragment is not added, getActivity can be null, so the title and menu updates
        // are skipped.
        if (navigationDrawerFragment.isAdded()) {
            // resync
            navigationDrawerFragment.activity.setToolbarTitle(navigationDrawerFragment.activity.getPendingTitle());
            navigationDrawerFragment.getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
        }
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);

        navigationDrawerFragment.activity.hideKeyboard();

        if (navigationDrawerFragment.isAdded()) {
            // The flag is written to the default shared preferences only on the first opening, so
            // later openings do no write.
            if (!navigationDrawerFragment.userLearnedDrawer) {
                // Remember that the user has opened the drawer.
                navigationDrawerFragment.userLearnedDrawer = true;
                android.content.SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(navigationDrawerFragment.getActivity());
                sp.edit().putBoolean("navigation_drawer_learned", true).apply();
            }

            navigationDrawerFragment.activity.setToolbarTitle(navigationDrawerFragment.activity.getTitleText());
            navigationDrawerFragment.getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
        }
    }
}
