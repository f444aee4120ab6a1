/*
 * Timestamped estimate of whether a GPS fix is likely, with the signal-to-noise ratios seen and
 * their count.
 */
package com.talvario.drivewell.service;

import java.util.List;

public class GpsEstimateTuple extends TimedEvent {
    public final boolean isLikely;
    public final List<Float> snrs;
    public final int count;

    public GpsEstimateTuple(long ts, boolean isLikely, List<Float> snrs) {
        super(ts);
        this.snrs = snrs;
        this.isLikely = isLikely;
        // snrs must not be null. The list is stored as given, so count records its size at
        // construction and differs from snrs.size() if the caller changes the list later.
        this.count = snrs.size();
    }

    @Override
    public String toString() {
        return "GpsEstimateTuple{" +
                "isLikely=" + isLikely +
                ", snr=" + snrs +
                ", count=" + count +
                '}';
    }
}
