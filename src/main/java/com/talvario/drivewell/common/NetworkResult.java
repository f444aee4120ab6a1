/*
 * Immutable outcome of a network fetch: a NetworkResultStatus plus how many files and bytes were
 * moved, with a status-only form that reports zero of both.
 */
package com.talvario.drivewell.common;

/**
 * network fetch results
 */
public class NetworkResult {
    final public NetworkResultStatus status;
    final public long bytes;
    final public int fileCount;

    @Override
    public String toString() {
        return "NetworkResult [status=" + status + ", bytes=" + bytes + ", fileCount=" + fileCount + "]";
    }

    /**
     * Takes fileCount before bytes, the reverse of the field order, so callers passing two numbers
     * must keep that order.
     */
    public NetworkResult(NetworkResultStatus status, int fileCount, long bytes) {
        this.status = status;
        this.bytes = bytes;
        this.fileCount = fileCount;
    }

    public NetworkResult(NetworkResultStatus status) {
        this.status = status;
        this.bytes = 0;
        this.fileCount = 0;
    }
}
