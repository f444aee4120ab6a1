/*
 * One step of the legacy LE scan cycle, which acts only while the controller's scanState is 1.
 * Each step increments logXferState; once it exceeds 3, the step calls endDrive and resets it to
 * 0. If the adapter is off, scanState becomes 3. Otherwise a legacy scan starts, scanState becomes
 * 2, and a ScanRestartTask is posted for 3000 ms later to stop and restart scanning.
 */
package com.talvario.drivewell.service;

final class LeScanLoop implements Runnable {
    final BtController controller;

    LeScanLoop(BtController controller) {
        this.controller = controller;
    }

    public final void run() {
        if (this.controller.scanState == 1) {
            LeScanLoop loop = this;
            loop.controller.logXferState++;
            if (loop.controller.logXferState > 3) {
                loop.controller.endDrive();
                loop.controller.logXferState = 0;
            }
            if (!loop.controller.bluetoothAdapter.isEnabled()) {
                loop.controller.scanState = 3;
            } else {
                if (!this.controller.bluetoothAdapter.startLeScan(this.controller.legacyScanCallback)) {
                    CLog.e("BtController", "Failed to start LE scan.");
                }
                this.controller.scanState = 2;
                this.controller.handler.postDelayed(new ScanRestartTask(this), 3000);
            }
        }
    }
}
