/*
 * Ten-second connection watchdog that runs on the controller's handler. start cancels any pending
 * run and posts it again, so each call restarts the countdown. If the watchdog fires, it closes
 * the controller's connection; stop removes the pending run.
 */
package com.talvario.drivewell.service;

import android.os.Handler;

public final class WatchdogTimer implements Runnable {
    private final Handler handler;
    private final BtController controller;

    public WatchdogTimer(BtController c, Handler btController$ServiceHandler) {
        this.handler = btController$ServiceHandler;
        this.controller = c;
    }

    public final void run() {
        CLog.i("BtWatchdog", "BTLE Connection timed out - Aborting connection");
        this.controller.closeConnection();
    }

    public final void start() {
        stop();
        this.handler.postDelayed(this, 10000);
    }

    public final void stop() {
        this.handler.removeCallbacks(this);
    }
}
