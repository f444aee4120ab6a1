/*
 * Handles a tap in the mode grid during bulk edit. It takes the tapped mode from the grid adapter
 * and writes it in storage for every selected drive id in one call. It then ends the action mode
 * and closes the picker dialog.
 */
package com.talvario.drivewell.adapters;

import android.view.View;
import android.widget.AdapterView;

import com.talvario.drivewell.model.types.UserTransportationMode;
import com.talvario.drivewell.service.CLog;

final class BulkEditItemClickListener implements AdapterView.OnItemClickListener {
    final ModePickerHolder dialogHolder;
    final TripAdapter adapter;
    final android.support.v7.view.ActionMode actionMode;

    BulkEditItemClickListener(TripAdapter adapter, android.support.v7.view.ActionMode actionMode,
            ModePickerHolder dialogHolder) {
        this.adapter = adapter;
        this.actionMode = actionMode;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserTransportationMode override = adapter.modeGridAdapter.getMode(position);

        // When selectedDriveIds is null, nothing is stored and only an error is logged; the action
        // mode and the dialog still close below.
        if (adapter.selectedDriveIds != null)
            adapter.appState.getStorage().setUserTransportationModes(adapter.selectedDriveIds, override);
        else {
            CLog.e(TripAdapter.TAG,"mBulkEditTripIds was null, please resolve this issue");
        }
        actionMode.finish();

        dialogHolder.dialog.dismiss();
    }
}
