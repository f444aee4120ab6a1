/*
 * Rebuilds a DriveStartStopMethod by indexing values() with the ordinal its writeToParcel wrote;
 * an out-of-range int throws ArrayIndexOutOfBoundsException.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

final class DriveStartStopMethodCreator implements Parcelable.Creator<DriveStartStopMethod> {
    @Override
    public final DriveStartStopMethod createFromParcel(Parcel in) {
        return DriveStartStopMethod.values()[in.readInt()];
    }

    @Override
    public final DriveStartStopMethod[] newArray(int size) {
        return new DriveStartStopMethod[size];
    }
}
