package com.talvario.drivewell.service;

import com.talvario.drivewell.common.NetworkPingTuple;

/**
 * Runs the ping off the caller's thread, then posts the result through the handler.
 */
final class PingTask implements Runnable {
    NetworkPinger owner;

    @Override
    public void run() {
        int localDeadline;
        int localMaxCount;
        synchronized(this) {
            // make copies so we don't have to worry about thread issues
            localDeadline = owner.deadlineSec;
            localMaxCount = owner.maxCount;
        }
        // ping a well-known host on port 80
        NetworkPingTuple ping = owner.pingHost("a1.b.akamai.net", 80, localDeadline, localMaxCount);
        synchronized (this) {
            owner.lastResult = ping;
        }
        // Posting through the handler delivers the result on that handler's thread.
        owner.handler.post(owner.resultPoster);
    }
}
