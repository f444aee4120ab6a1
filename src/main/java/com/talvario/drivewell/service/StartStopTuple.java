/*
 * Records a drive start or stop event with its recording level, its start/stop method and, when
 * known, a drive id, built on TimedEvent with the given clock. It can be passed between components
 * as a Parcelable, with CREATOR building instances through the Parcel constructor.
 */
package com.talvario.drivewell.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.RecordingLevel;

public class StartStopTuple extends TimedEvent implements Parcelable {
    public String driveId;
    public final RecordingLevel level;
    public final DriveStartStopMethod method;
    public Integer distanceToPreviousDrive=null;
    public Boolean isLikelyPhantom=null;

    public StartStopTuple(RecordingLevel l, DriveStartStopMethod m, SyncedClock clock) {
        super(clock);
        level = l;
        method = m;
        // driveId is not final, so a tuple made without one can have it assigned later.
        driveId=null;
    }

    public StartStopTuple(String driveId, RecordingLevel l, DriveStartStopMethod m, SyncedClock clock) {
    	super(clock);
		this.driveId = driveId;
		level = l;
		method = m;
	}

    /**
     * Must read in the same order writeToParcel writes: driveId, level, method.
     */
    StartStopTuple(Parcel in) {
        driveId=in.readString();
        level=in.readParcelable(RecordingLevel.class.getClassLoader());
        method=in.readParcelable(DriveStartStopMethod.class.getClassLoader());
    }

    @SuppressWarnings("unused")
	public static final Parcelable.Creator<StartStopTuple> getCreator() {
        return CREATOR;
    }

    public static final Parcelable.Creator<StartStopTuple> CREATOR
            = new StartStopTupleCreator();

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // distanceToPreviousDrive and isLikelyPhantom are not written, so a copy read back from a
        // parcel has them null.
        dest.writeString(driveId);
        dest.writeParcelable(level,flags);
        dest.writeParcelable(method,flags);

    }

    @Override
    public String toString() {
        return "StartStopTuple{" +
                "driveId='" + driveId + '\'' +
                ", level=" + level +
                ", method=" + method +
                ", distanceToPreviousDrive="+distanceToPreviousDrive+
                ", isLikelyPhantom="+isLikelyPhantom+
                '}';
    }
}
