/*
 * Runnable that ends the controller's drive when run. cancelEndDrive removes this same instance
 * from the controller's handler, so a delayed post of it that has not run yet is dropped.
 */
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
     * Removes this end-drive runnable from the controller's handler.
     */
    public final void cancelEndDrive() {
        this.controller.handler.removeCallbacks(this);
    }
}
