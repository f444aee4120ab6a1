/*
 * Action-mode callback for the trip list's edit mode. Creating the mode inflates the edit menu,
 * sets the title, turns on the adapter's selection mode and sets the fragment's editing flag.
 * Destroying the mode logs analytics, clears both and shows the navigation indicator again. The
 * bulk-edit item passes the mode to the adapter.
 */
package com.talvario.drivewell;

import android.view.Menu;
import android.view.MenuItem;

import be.fleetanddrivercare.drivingapp.R;

final class TripListEditCallback
implements android.support.v7.view.ActionMode.Callback {
    final TripListFragment fragment;

    TripListEditCallback(TripListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
        // Returns true only for the bulk-edit item; every other item is reported as not handled.
        boolean result = false;
        if(item.getItemId() == R.id.menu_bulk_edit) {
            this.fragment.tripAdapter.startModeSelection(mode);
            result = true;
        }
        return result;
    }

    @Override
    public final boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_context_edit, menu);
        mode.setTitle(R.string.menu_trip_list_edit);
        // Requires the context-edit menu to hold at least one item.
        menu.getItem(0).setIcon(R.drawable.ic_action_edit_dark);
        this.fragment.editing = true;
        this.fragment.tripAdapter.setSelectionMode(true);
        return true;
    }

    @Override
    public final void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
        this.fragment.trackButtonPress(this.fragment.getString(R.string.analytics_action_triplist_exit_edit));
        this.fragment.editing = false;
        this.fragment.tripAdapter.setSelectionMode(false);
        this.fragment.mainActivity.showNavigationIndicator();
    }

    @Override
    public final boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
        // Returning false tells the framework this method changed nothing in the menu.
        return false;
    }
}
