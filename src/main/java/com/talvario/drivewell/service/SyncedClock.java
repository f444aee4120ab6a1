/*
 * Gives wall-clock time from a monotonic timer by pairing one wall-time reading with the
 * elapsed-nanosecond reading taken at the same moment. now() adds the elapsed time since that
 * moment to the stored wall time. setTimeFromServer re-bases the pair, so later readings follow
 * the server time and not the device clock.
 */
package com.talvario.drivewell.service;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;

final class SyncedClock {
    long wallTimeMillis;
    long elapsedBaseNanos;

    public SyncedClock() {
        this.wallTimeMillis = System.currentTimeMillis();
        this.elapsedBaseNanos = elapsedNanos();
    }

    @SuppressLint("NewApi")
    private long elapsedNanos() {
        // Before API 17 only millisecond elapsed time exists, so it is scaled up to nanoseconds.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? SystemClock.elapsedRealtimeNanos() : SystemClock.elapsedRealtime() * 1000000L;
    }

    private long toWallTime(long elapsedNanos) {
        // Example: with a base of 5,000,000,000 ns and a wall time of 1000 ms, a reading of
        // 7,500,000,000 ns gives 2500 + 1000 = 3500 ms.
        return (elapsedNanos - this.elapsedBaseNanos) / 1000000L + this.wallTimeMillis;
    }

    protected final long now() {
        return toWallTime(elapsedNanos());
    }

    public final String toString() {
        return "" + now();
    }

    public final void setTimeFromServer(long newMillis) {
        long oldTime = now();
        this.wallTimeMillis = newMillis;
        this.elapsedBaseNanos = elapsedNanos();
        CLog.i("Clock", "setTimeFromServer old=" + oldTime + " new=" + now());
    }
}
