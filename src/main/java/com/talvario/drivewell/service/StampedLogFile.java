/*
 * Pairs a log archive with the timestamp parsed from its name and orders archives by that
 * timestamp, ascending, so sorting puts the oldest first. Equal stamps compare as 0, and comparing
 * rather than subtracting keeps very large or negative stamps in order.
 */
package com.talvario.drivewell.service;

import java.io.File;

final class StampedLogFile implements Comparable<StampedLogFile> {
    final File file;
    final long createTime;
    final LogUploader owner;

    public StampedLogFile(LogUploader owner, File file, long createTime) {
        super();
        this.owner = owner;
        this.file = file;
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        return "StampedLogs [file=" + file + ", createTime=" + createTime + "]";
    }

    private int compareTimes(StampedLogFile o) {
        return createTime<o.createTime? -1 : ((createTime==o.createTime) ? 0 : 1);
    }

    @Override
    public int compareTo(StampedLogFile another) {
        return compareTimes(another);
    }

}
