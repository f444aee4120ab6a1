/*
 * Receives the platform's GATT events for the tag connection and forwards them. Read, write and
 * notification results go to BluetoothSynchronousAccess, which TagConnectionThread also uses for
 * its reads and writes, and most events also call resumeScanTimer. On connect it stops scanning
 * and starts service discovery. A successful discovery passes the gatt to initTagGatt, and the
 * connection is closed if that fails. Packets from the stream characteristic are pushed raw to the
 * FilterEngine.
 */
package com.talvario.drivewell.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.talvario.FilterEngine.FilterEngineIF;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class TagGattCallback extends BluetoothGattCallback {
    private final BtController controller;
    public final String tag = "BtTagGattCallback";
    private final BluetoothSynchronousAccess tagClient;
    private final FilterEngineIF filterEngine;

    public TagGattCallback(BtController c, BluetoothSynchronousAccess tagAccess, FilterEngineIF mEngine) {
        this.controller = c;
        this.tagClient = tagAccess;
        this.filterEngine = mEngine;
    }

    /**
     * A disconnect is only logged; nothing is cleaned up here.
     */
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            CLog.i(tag, "Connected to GATT server.");
            this.controller.stopScan();
            CLog.i(tag, "Attempting to start service discovery:" + this.controller.getGatt().discoverServices());
            this.controller.resumeScanTimer();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            CLog.i(tag, "State changed to Disconnected.");
        }
    }

    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (!controller.initTagGatt(gatt)) {
                CLog.e(tag, "Unable to connect to service");
                this.controller.closeConnection();
            }
        } else {
            CLog.w(tag, "onServicesDiscovered received: " + status);
        }
    }

    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.tagClient.onWriteResult(characteristic, status);
        this.controller.resumeScanTimer();
    }

    /**
     * The read result is forwarded whatever its status, but only a successful read calls
     * resumeScanTimer, unlike writes, which always do.
     */
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.tagClient.onReadResult(characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.controller.resumeScanTimer();
        }
    }

    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.controller.resumeScanTimer();
        this.tagClient.onNotification(characteristic);
        // This is a reference comparison: only the exact object the controller holds as its stream
        // characteristic is treated as tag data.
        if (characteristic == this.controller.getStreamCharacteristic()) {
            byte[] tagPacket = characteristic.getValue();
            this.filterEngine.pushRawTagPacket(tagPacket);
            // A packet whose first byte is 5 closes the connection; a first byte of 2 or any other
            // value leaves it open.
            if (tagPacket[0] != 2) {
                if (tagPacket[0] == 5) {
                    this.controller.closeConnection();
                }
            }
        }
    }

    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        CLog.i(tag, "ONwrite");
    }

    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        CLog.i(tag, "Got RSSI " + rssi + "," + status);
    }
}
