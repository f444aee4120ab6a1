/*
 * Starts a Bluetooth LE scan window with the tracker's scanCallback and posts pauseRunnable 17
 * seconds later. Once the tracker's running flag is false, it instead clears the callback and
 * posts nothing, which ends the scan and pause cycle.
 */
package com.talvario.drivewell.service;

import android.bluetooth.BluetoothAdapter;

final class BtResumeTask implements Runnable {

    final LocationTracker service;

    BtResumeTask(LocationTracker svc) {
        this.service = svc;
    }

    @Override
    public final void run() {
        // This check comes first so that no scan is started and no pause is posted after the
        // tracker stops.
        if (!service.running) {
            CLog.i("SVRManager", "ResumeBt4 - exit");
            service.scanCallback = null;
            return;
        }
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter.isEnabled()) {
                btAdapter.startLeScan(service.scanCallback);
            }
            // Clearing before posting keeps at most one pause pending on the handler.
            service.handler.removeCallbacks(service.pauseRunnable);
            service.handler.postDelayed(service.pauseRunnable, 17000);
        } catch (Exception e) {
            CLog.e("SVRManager", "ResumeBt4", e);
        }
    }

}
