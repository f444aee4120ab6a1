package com.talvario.drivewell.service;

final class EndDriveTask implements Runnable {
    final BtController controller;

    EndDriveTask(BtController controller) {
        this.controller = controller;
    }

    public final void run() {
        CLog.i("BtController", "EndDrive run");
        this.controller.endDrive();
    }

    /**
     * Removes the controller's reconnect task, which is not this runnable.
     */
    public final void cancelEndDrive() {
        this.controller.handler.removeCallbacks(this.controller.reconnectTask);
    }
}
