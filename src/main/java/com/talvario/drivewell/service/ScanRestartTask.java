/*
 * Posted by LeScanLoop 3000 ms after a scan starts; it stops the controller's scan and then calls
 * beginScan(false).
 */
package com.talvario.drivewell.service;

final class ScanRestartTask implements Runnable {
    final LeScanLoop loop;

    ScanRestartTask(LeScanLoop loop) {
        this.loop = loop;
    }

    public final void run() {
        this.loop.controller.stopScan();
        this.loop.controller.beginScan(false);
    }
}
