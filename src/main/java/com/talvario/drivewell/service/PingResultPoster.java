/*
 * Runs on the pinger's handler thread after PingTask finishes, passing the pinger's lastResult to
 * DriveManager.addPingTuple on that thread.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.common.NetworkPingTuple;

final class PingResultPoster implements Runnable {
    NetworkPinger owner;

    @Override
    public void run() {
        NetworkPingTuple lastResult;
        synchronized(this) {
            lastResult = owner.lastResult;
        }
        owner.callback.addPingTuple(lastResult);
    }

}
