/*
 * Timestamped summary of one round of network work. It holds the bytes received and sent by this
 * app's UID, the config fetch outcome, and file and byte counts for the download list, uploads and
 * log uploads. getTuple reduces each step's result to these numbers, treating a null result as a
 * step that did not run. The tuple is Parcelable, and writeToParcel and the Parcel constructor
 * move the fields in one fixed order.
 */
package com.talvario.drivewell.service;

import android.net.TrafficStats;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.common.NetworkResult;
import com.talvario.drivewell.common.NetworkResultStatus;

public class NetworkActivityTuple extends TimedEvent implements Parcelable {
    /**
     * Android uses this field to rebuild tuples from a Parcel.
     */
    public static final Parcelable.Creator<NetworkActivityTuple> CREATOR = new NetworkActivityTupleCreator();
    private static final String TAG = "NetworkActivityRecorder";
    /**
     * Read once at class load. TrafficStats counters for a UID add up since device boot, so
     * rxBytes and txBytes are running totals, not per-round amounts.
     */
    static final int sProcessUid = android.os.Process.myUid();
    public final long rxBytes;
    public final long txBytes;
    /**
     * 1 for success, 0 for no action or no config result, and -1 for any other status.
     */
    public final int configOK;
    public final boolean downList;
    public final int downFiles;
    public final long downBytes;
    public final int upFiles;
    public final long upBytes;
    public final int clogFiles;
    public final long clogBytes;

    @Override
    public String toString() {
        return "NetworkActivityTuple [rxBytes=" + rxBytes + ", txBytes=" + txBytes +
                ", configOK=" + configOK + ", downList=" + downList +
                ", downFiles=" + downFiles + ", downBytes=" + downBytes +
                ", upFiles=" + upFiles + ", upBytes=" + upBytes +
                ", clogFiles=" + clogFiles + ", clogBytes=" + clogBytes +
                ", ts=" + ts + "]";
    }

    public NetworkActivityTuple(SyncedClock clock, long rxBytes, long txBytes, int configOK, boolean downList,
                                int downFiles, long downBytes, int upFiles, long upBytes,
                                int clogFiles, long clogBytes) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.configOK = configOK;
        this.downList = downList;
        this.downFiles = downFiles;
        this.downBytes = downBytes;
        this.upFiles = upFiles;
        this.upBytes = upBytes;
        this.clogFiles = clogFiles;
        this.clogBytes = clogBytes;
    }

    /**
     * Any exception is logged and turns into a null return, so callers must handle null.
     */
    public static NetworkActivityTuple getTuple(long ts, NetworkResult configResult, NetworkResult downListResult, UploadResult uploadResult, NetworkResult clogResult, SyncedClock clock) {
        try {
            long rxBytes = TrafficStats.getUidRxBytes(sProcessUid);
            long txBytes = TrafficStats.getUidTxBytes(sProcessUid);

            int configOK = 0;
            if (configResult != null) {
                // For example, SUCCESS gives 1 and NO_ACTION gives 0, while any other status such
                // as a failure gives -1. A null result also leaves 0, so 0 does not tell a skipped
                // fetch from one that did nothing.
                if (configResult.status == NetworkResultStatus.SUCCESS) {
                    configOK = 1;
                } else if (configResult.status == NetworkResultStatus.NO_ACTION) {
                    configOK = 0;
                } else {
                    configOK = -1;
                }
            }

            boolean downList = false;
            int downFiles = 0;
            long downBytes = 0;
            if (downListResult != null) {
                // True whenever a list result exists, even one with zero files.
                downList = true;
                downFiles = downListResult.fileCount;
                downBytes = downListResult.bytes;
            }

            int upFiles = 0;
            long upBytes = 0;
            if (uploadResult != null) {
                // upFiles counts the entries in uploadedFiles, while upBytes takes the result's
                // byteCount.
                upFiles = uploadResult.uploadedFiles.size();
                upBytes = uploadResult.byteCount;
            }

            int clogFiles = 0;
            long clogBytes = 0;
            if (clogResult != null) {
                clogFiles = clogResult.fileCount;
                clogBytes = clogResult.bytes;
            }

            NetworkActivityTuple tuple = new NetworkActivityTuple(clock, rxBytes, txBytes,
                    configOK, downList, downFiles, downBytes, upFiles, upBytes, clogFiles, clogBytes);
            return tuple;
        } catch (Exception e) {
            CLog.e(TAG, "getNetworkActivityTuple", e);
            return null;
        }
    }

    @Override
    public final int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int flags) {
        // This order must match the Parcel constructor exactly, and ts is not written. A new field
        // has to be added in the same place in both.
        parcel.writeLong(this.rxBytes);
        parcel.writeLong(this.txBytes);
        parcel.writeInt(this.configOK);
        // Written as 1 or 0, and the reader treats any positive value as true.
        parcel.writeInt(this.downList ? 1 : 0);
        parcel.writeInt(this.downFiles);
        parcel.writeLong(this.downBytes);
        parcel.writeInt(this.upFiles);
        parcel.writeLong(this.upBytes);
        parcel.writeInt(this.clogFiles);
        parcel.writeLong(this.clogBytes);
    }

    NetworkActivityTuple(final Parcel in) {
        this.rxBytes = in.readLong();
        this.txBytes = in.readLong();
        this.configOK = in.readInt();
        this.downList = in.readInt() > 0;
        this.downFiles = in.readInt();
        this.downBytes = in.readLong();
        this.upFiles = in.readInt();
        this.upBytes = in.readLong();
        this.clogFiles = in.readInt();
        this.clogBytes = in.readLong();
    }
}
