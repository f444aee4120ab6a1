/*
 * Turns Android's asynchronous GATT operations into blocking calls that return a status or a
 * value. Each operation method is synchronized, so only one runs at a time. Each one drains the
 * semaphore, records what it waits for in pendingOp, pendingCharacteristic,
 * pendingNotifyCharacteristic and phase, starts the GATT request, and waits on the semaphore with
 * a timeout. The result and notification callbacks check that state, store a status, clear it and
 * release a permit; cancelPending wakes any waiter with a failing status. Log transfers pass each
 * notification to the TagLogTransfer and finish when it reports the last packet.
 */
package com.talvario.drivewell.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import com.talvario.drivewell.common.LogChunk;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Performs blocking GATT reads, writes and log transfers over a tag connection.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BluetoothSynchronousAccess {
    /**
     * Starts with zero permits, so a waiter blocks until a callback or cancelPending releases one.
     */
    private final Semaphore completion=new Semaphore(0);

    /**
     * Status from the last matching read or write callback, compared with
     * BluetoothGatt.GATT_SUCCESS, which is 0.
     */
    private int resultStatus;
    private BluetoothGattCharacteristic pendingCharacteristic;
    private BluetoothGattCharacteristic pendingNotifyCharacteristic; //for characteristic expected to generate notification
    private int pendingOp; //0 = none, 1 = read, 2 = write
    private int phase; //0 = inactive, 2 = writing ping, 3 = reading logs

    private BtController connection;
    private TagLogTransfer protocol;
    /**
     * Outcome of the notification that ended a ping or a log transfer: 0 on success, nonzero on a
     * bad CRC or a cancel.
     */
    private int notifyResult;

    public BluetoothSynchronousAccess(BtController c,TagLogTransfer tlt) {
        connection=c;
        protocol=tlt;
    }

    public final void onReadResult(BluetoothGattCharacteristic characteristic, int status) {
        // The characteristic is matched by object identity, so a callback for another
        // characteristic, or one with nothing pending, is ignored and the waiter keeps waiting.
        if (pendingOp == 1 && pendingCharacteristic == characteristic) {
            resultStatus = status;
            pendingOp = 0;
            completion.release();
        }
    }

    public final void onWriteResult(BluetoothGattCharacteristic characteristic, int status) {
        if (pendingOp == 2 && pendingCharacteristic == characteristic) {
            resultStatus = status;
            pendingOp = 0;
            completion.release();
        }
    }

    public final void onNotification(BluetoothGattCharacteristic characteristic)
    {
        // Notifications from any other characteristic are ignored; phase 3 passes every packet to
        // the protocol and completes only on the last, while phase 2 completes on the first.
        if (pendingNotifyCharacteristic == characteristic)
        {
            if (phase==3)
            {
                byte[] value = characteristic.getValue();
                if (protocol.handleNotification(characteristic, value))
                {
                    //
                    //If the handler indicates this was the last packet it returns true and we return from this routine
                    //
                    notifyResult = protocol.isCrcValid()? 0 : 0x0101;
                    phase = 0;
                    completion.release();
                }
            }
            else if (phase==2)
            {
                //
                //Once the ping is done we just complete.
                //
                notifyResult = 0;
                phase = 0;
                completion.release();
            }
        }
    }

    public final void cancelPending() {
        // The nonzero statuses make any waiting operation see a failure, and clearing pendingOp
        // and phase also lets writeAndAwaitNotify's loop treat the wait as finished.
        resultStatus = 0x101;
        notifyResult = 0x101;
        pendingOp = 0;
        phase=0;
        completion.release();
    }

    public final synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte data[]) {
        boolean result = false;
        // Drops permits left by late callbacks or a cancel from an earlier operation, so they
        // cannot end this wait early.
        completion.drainPermits();

        // Set before the write starts so a fast callback finds the operation already pending.
        pendingOp = 2;
        pendingCharacteristic = characteristic;

        if (connection.getConnectionState() != BluetoothGatt.STATE_CONNECTED) {
            CLog.w("BluetoothSynchronousAccess", "GATT Connection down");
        } else if (characteristic == null) {
            CLog.w("BluetoothSynchronousAccess", "Characteristic is null");
        } else if (!characteristic.setValue(data)) {
            CLog.w("BluetoothSynchronousAccess", "Unable to write characteristic locally");
        } else if (!connection.getGatt().writeCharacteristic(characteristic)) {
            CLog.w("BluetoothSynchronousAccess", "Unable to initiate write");
        } else {
            try {
                // True only if the write callback arrives within 10 s with GATT_SUCCESS; every
                // other path falls through, clears pendingOp and returns false.
                if (completion.tryAcquire(10L, TimeUnit.SECONDS)) {
                    result = resultStatus == BluetoothGatt.GATT_SUCCESS;
                    return result;
                } else {
                    CLog.w("BluetoothSynchronousAccess", "Timed out in synchronous write");
                }
            } catch (InterruptedException e) {
                CLog.w("BluetoothSynchronousAccess", "Interrupted exception in synchronous write");
            }
        }

        pendingOp = 0;
        return result;
    }

    /**
     * Writes command and waits for both the write callback and a notification on the same
     * characteristic, returning the notified value, or null on any failure or timeout.
     */
    public final synchronized byte[] writeAndAwaitNotify(BluetoothGattCharacteristic c, byte[] command) {

        completion.drainPermits();
        // Both pendingOp (cleared by onWriteResult) and phase (cleared by the first notification)
        // must reach 0; each callback releases one permit, so the loop may wake once before both
        // are done.
        phase = 2;
        pendingNotifyCharacteristic=c;
        pendingOp = 2;
        pendingCharacteristic = c;

        byte[] result=null;
        if (connection.getConnectionState() != BluetoothGatt.STATE_CONNECTED) {
            CLog.w("BluetoothSynchronousAccess", "GATT Connection down");
        } else if (c == null) {
            CLog.w("BluetoothSynchronousAccess", "Characteristic is null");
        } else if (!c.setValue(command)) {
            CLog.w("BluetoothSynchronousAccess", "Unable to write characteristic locally");
        } else if (!connection.getGatt().setCharacteristicNotification(c,true)) {
            CLog.w("BluetoothSynchronousAccess", "Unable to subscribe to notifications");
        } else if (!connection.getGatt().writeCharacteristic(c)) {
            CLog.w("BluetoothSynchronousAccess", "Unable to initiate write notify");
        } else {
            try {
                // wait for both the write result and the notification
                boolean completed = false;
                // Each wait allows 10 s for the next callback; e.g. a write result after 1 s and a
                // notification 3 s later completes, but any gap over 10 s exits with completed
                // still false.
                while (completion.tryAcquire(10L, TimeUnit.SECONDS)) {
                    if (pendingOp == 0 && phase==0) {
                        completed = true;
                        break;
                    }
                }

                if (!completed) {
                    CLog.w("BluetoothSynchronousAccess", "Timed out in synchronous write notify");
                } else {
                    if (notifyResult == BluetoothGatt.GATT_SUCCESS) {
                        // The value is read back from the characteristic object that received the
                        // notification.
                        result = pendingNotifyCharacteristic.getValue();
                    }
                    return result;
                }
            } catch (InterruptedException e) {
                CLog.w("BluetoothSynchronousAccess", "Interrupted exception in synchronous write notify");
            }
        }

        // Reached only on failure; clearing the state makes late callbacks for this operation be
        // ignored.
        pendingOp = 0;
        phase = 0;
        return result;
    }


    public final synchronized byte[] readCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] result = null;
        completion.drainPermits();

        pendingOp = 1;
        pendingCharacteristic = characteristic;

        if (connection.getConnectionState() != BluetoothGatt.STATE_CONNECTED) {
            CLog.w("BluetoothSynchronousAccess", "GATT Connection down");
        } else if (characteristic == null) {
            CLog.w("BluetoothSynchronousAccess", "Characteristic is null");
        } else if (!connection.getGatt().readCharacteristic(characteristic)) {
            CLog.w("BluetoothSynchronousAccess", "Unable to initiate read");
        } else {
            try {
                if (completion.tryAcquire(10L, TimeUnit.SECONDS)) {
                    if (resultStatus == BluetoothGatt.GATT_SUCCESS) {
                        // The value the read callback left on the characteristic object.
                        result = characteristic.getValue();
                        return result;
                    }
                } else {
                    CLog.w("BluetoothSynchronousAccess", "Timed out in synchronous read");
                }
            } catch (InterruptedException e) {
                CLog.w("BluetoothSynchronousAccess", "Interrupted exception in synchronous read");
            }
        }

        pendingOp = 0;
        return result;
    }


    /**
     * Requests length bytes at offset from source src and blocks until the protocol reports the
     * last packet, returning the assembled chunk, or null on failure, timeout or a bad CRC.
     */
    public final synchronized LogChunk readLogChunk(byte src, long offset, int length) {
        LogChunk result = null;
        completion.drainPermits();
        pendingOp = 0;
        short numchunks = 0;
        // Phase 3 routes stream packets to the protocol; it is set before requestLog so that no
        // early packet is dropped.
        phase=3;
        BluetoothGattCharacteristic stream = protocol.getStreamCharacteristic();
        pendingNotifyCharacteristic = stream;


        if (!protocol.requestLog(src, offset, length)) {
            CLog.w("BluetoothSynchronousAccess", "Failed to start log xfer");
            phase=0;
        }
        else {
            try {
                while (true) {
                    if (completion.tryAcquire(5L, TimeUnit.SECONDS)) {
                        // resultStatus holds the request write (or a cancel); the notification
                        // that ends the transfer sets notifyResult, which a bad CRC fails.
                        if (resultStatus == BluetoothGatt.GATT_SUCCESS && notifyResult == BluetoothGatt.GATT_SUCCESS) {
                            result = protocol.getChunk();
                            return result;
                        }
                        break;
                    } else {
                        // On a 5 s timeout, progress is judged by the protocol's expected sequence
                        // number: e.g. 0 then 4 keeps waiting, and 4 again at the next timeout
                        // aborts. A first timeout aborts at once if the value is still 0.
                        short expected2 = protocol.getExpectedSeq();
                        if (numchunks == expected2) {
                            CLog.w("BluetoothSynchronousAccess", "Aborting transfer with no progress in 5 seconds");
                            break;
                        } else {
                            numchunks = expected2;
                        }
                    }
                }
            } catch (InterruptedException e) {
                CLog.w("BluetoothSynchronousAccess", "Interrupted exception in synchronous read");
            }
            // Cleared on every non-returning path so later stream notifications are ignored.
            phase=0;
        }
        return result;
    }
}
