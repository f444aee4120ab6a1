/*
 * Handles a tap in the mode picker grid for a single trip. The tapped mode is posted on the event
 * bus and the picker closes. The trip's row is then rebound with the new mode passed in directly.
 * Finally the mode is saved in storage for the trip's drive id.
 */
package com.talvario.drivewell.adapters;

import android.view.View;
import android.widget.AdapterView;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.UserTransportationMode;

final class ModeItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Only forwarded to bindTripView; it does not change what is stored.
     */
    final boolean bulkFlag;
    final ModePickerHolder dialogHolder;
    final TripAdapter adapter;
    final TripClickContext item;

    ModeItemClickListener(TripAdapter adapter, ModePickerHolder dialogHolder, TripClickContext item, boolean bulkFlag) {
        this.adapter = adapter;
        this.dialogHolder = dialogHolder;
        this.item = item;
        this.bulkFlag = bulkFlag;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserTransportationMode override = adapter.modeGridAdapter.getMode(position);
        BusProvider.getBus().post(override);
        dialogHolder.dialog.dismiss();
        adapter.bindTripView(item.summary, item.view, item.parent, item.position, override, bulkFlag);
        adapter.appState.getStorage().setUserTransportationMode(item.summary.driveId, override);
    }
}
