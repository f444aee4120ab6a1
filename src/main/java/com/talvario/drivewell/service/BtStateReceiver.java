/*
 * Reacts to Bluetooth adapter on/off broadcasts by updating the shared BtController. On switch-off
 * it stops scanning, clears bluetoothEnabled, records a BLUETOOTH_OFF fraud event and sends a
 * BTLE_DISABLED warning. On switch-on it records BLUETOOTH_ON, sends BTLE_DISABLED through
 * sendWarningNotificationWithoutExtra, closes the connection, sets the flag and restarts scanning.
 */
package com.talvario.drivewell.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvario.drivewell.api.ServiceNotificationType;

final class BtStateReceiver extends BroadcastReceiver {
    final BtController controller;

    BtStateReceiver(BtController controller) {
        this.controller = controller;
    }

    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
            // The extra defaults to -1 when it is absent, which matches neither branch. Such
            // intents are ignored, and so are intermediate states such as turning on or turning
            // off.
            int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
            FraudTuple.FraudEvent fraudEvent;
            if (state == BluetoothAdapter.STATE_OFF) {
                CLog.i("BtController", "BTLE switched off");
                this.controller.stopScan();
                this.controller.bluetoothEnabled = false;
                fraudEvent = FraudTuple.FraudEvent.BLUETOOTH_OFF;
                this.controller.pushFraudEvent(fraudEvent);
                this.controller.tupleStore.sendWarningNotification(ServiceNotificationType.BTLE_DISABLED, null);
            } else if (state == BluetoothAdapter.STATE_ON) {
                CLog.i("BtController", "BTLE switched on");
                fraudEvent = FraudTuple.FraudEvent.BLUETOOTH_ON;
                this.controller.pushFraudEvent(fraudEvent);
                this.controller.tupleStore.sendWarningNotificationWithoutExtra(ServiceNotificationType.BTLE_DISABLED);
                // closeConnection runs before bluetoothEnabled is set and startScan is called, so
                // scanning restarts only after the connection has been closed.
                this.controller.closeConnection();
                this.controller.bluetoothEnabled = true;
                this.controller.startScan();
            }
        }
    }
}
