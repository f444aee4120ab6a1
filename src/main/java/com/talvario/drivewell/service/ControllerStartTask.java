/*
 * Runnable that stops the controller's scan and then opens the GATT connection, in that order.
 */
package com.talvario.drivewell.service;

final class ControllerStartTask implements Runnable {
    final BtController controller;

    ControllerStartTask(BtController controller) {
        this.controller = controller;
    }

    public final void run() {
        this.controller.stopScan();
        this.controller.connectGatt();
    }
}
