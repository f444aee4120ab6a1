/*
 * Ends the current Bluetooth LE scan window and posts resumeRunnable on the tracker's handler 3
 * seconds later. Together with BtResumeTask, which posts this task 17 seconds after starting a
 * scan, it forms a repeating cycle of 17 seconds scanning and 3 seconds paused.
 */
package com.talvario.drivewell.service;

import android.bluetooth.BluetoothAdapter;

final class BtPauseTask implements Runnable {

    final LocationTracker service;

    BtPauseTask(LocationTracker svc) {
        this.service = svc;
    }

    @Override
    public final void run() {
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter.isEnabled()) {
                btAdapter.stopLeScan(service.scanCallback);
            }
            // Removing before posting leaves at most one resume pending, so repeated pauses cannot
            // stack several resumes.
            service.handler.removeCallbacks(service.resumeRunnable);
            service.handler.postDelayed(service.resumeRunnable, 3000L);
        } catch (Exception e) {
            CLog.e("SVRManager", "PauseBt4", e);
        }
    }

}
