/*
 * Dispatches broadcasts from the telematics service to DwServiceManager by comparing each action
 * with the manager's resolved names. Recording-state, tag, ready and trip-list actions update the
 * manager's cached state, battery status is posted on the bus directly, and sync and configuration
 * actions are ignored.
 */
package com.talvario.drivewell.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.BatteryState;

final class ServiceActionReceiver extends BroadcastReceiver {
    final DwServiceManager manager;

    ServiceActionReceiver(DwServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals(this.manager.resolveAction("action.RECORDING_STATE_CHANGE"))) {
            RecordingLevel level = (RecordingLevel)intent.getParcelableExtra("extra.RECORDING_STATE_CHANGE_DATA");
            this.manager.setRecordingLevel(level);
        } else if(!action.equals(this.manager.resolveAction("action.SYNC_STARTED")) && !action.equals(this.manager.resolveAction("action.SYNC_FINISHED")) && !action.equals(this.manager.resolveAction("action.CONFIGURATION_CHANGED"))) {
            if(action.equals(this.manager.resolveAction("action.ACTION_BATTERY_STATUS"))) {
                boolean isRecording = intent.getBooleanExtra("extra.EXTRA_IS_RECORDING_ACTIVE", false);
                BatteryState batteryState = isRecording ? BatteryState.OK : BatteryState.LOW;
                BusProvider.getBus().post(batteryState);
            } else if(action.equals(this.manager.resolveAction("action.TAG_CONNECTED"))) {
                // On a disconnect any MAC in the intent is dropped, so setConnectedTagMac sees
                // null and posts DISCONNECTED only if a tag was connected.
                boolean isConnected = intent.getBooleanExtra("extra.TAG_CONNECTED_STATE", false);
                String mac = intent.getStringExtra("extra.TAG_CONNECTED_MAC");
                if(!isConnected) {
                    mac = null;
                }

                this.manager.setConnectedTagMac(mac);
            } else if(action.equals(this.manager.resolveAction("action.SERVICE_READY"))) {
                // SERVICE_READY only ever sets ready to true; clearing it happens on disconnect.
                this.manager.setReady(true);
            } else if(action.equals(this.manager.resolveAction("action.LOCAL_TRIP_LIST_CHANGED"))) {
                // Runs the service query and the storage write inside onReceive, on the thread
                // that delivers the broadcast.
                this.manager.refreshTripList();
            }
        }

    }
}
