/*
 * Enumerates the drive detector choices with two separate integer encodings: getEnum and getCode
 * map codes 0 to 3 to GP, TAG, FE and OFF, while parceling writes and reads the ordinal.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

public enum DriveDetectorType implements Parcelable {
    GP,
    TAG,
    FE,
    OFF;

    public static DriveDetectorType getEnum(int code) {
        switch (code) {
            case 0:
                return GP;
            case 1:
                return TAG;
            case 2:
                return FE;
            case 3:
                return OFF;
        }
        // Codes outside 0 to 3 fall back to GP, e.g. getEnum(7) returns GP.
        return GP;
    }

    public static int getCode(DriveDetectorType driveDetectorType) {
        switch (driveDetectorType) {
            case GP:
                return 0;
            case TAG:
                return 1;
            case FE:
                return 2;
            case OFF:
                return 3;
        }
        return 0;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<DriveDetectorType> CREATOR
            = new Parcelable.Creator<DriveDetectorType>() {
        public DriveDetectorType createFromParcel(Parcel in) {
            // The ordinal read back indexes values(), so writer and reader need the same constant
            // order; codes and ordinals agree only while this order matches getCode.
            return DriveDetectorType.values()[in.readInt()];
        }

        public DriveDetectorType[] newArray(int size) {
            return new DriveDetectorType[size];
        }
    };
}
