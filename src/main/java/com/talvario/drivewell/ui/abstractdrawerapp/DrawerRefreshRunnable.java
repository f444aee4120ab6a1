package com.talvario.drivewell.ui.abstractdrawerapp;

/**
 * Posted work that calls the toggle's syncState() on the fragment's drawerToggle. That toggle must exist
 * when run executes.
 */
final class DrawerRefreshRunnable implements Runnable {
    final NavigationDrawerFragment navigationDrawerFragment;

    DrawerRefreshRunnable(NavigationDrawerFragment navigationDrawerFragment) {
        this.navigationDrawerFragment = navigationDrawerFragment;
    }

    @Override
    public final void run() {
        navigationDrawerFragment.drawerToggle.syncState();
    }
}
