/*
 * Lists how a drive was started or stopped; Gson serializes each constant under its lower-case
 * SerializedName. Two integer encodings exist: getDriveStartStopMethod and
 * getDriveStartStopMethodCode map codes 0 to 7 to eight of the constants, while parceling writes
 * the ordinal, which DriveStartStopMethodCreator reads back.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public enum DriveStartStopMethod implements Parcelable {
    @SerializedName("manual")
    MANUAL,
    @SerializedName("automatic")
    AUTOMATIC,
    @SerializedName("tag")
    TAG,
    @SerializedName("forced")
    FORCED,
    @SerializedName("restart")
    RESTART,
    @SerializedName("low_battery")
    LOW_BATTERY,
    @SerializedName("invalid_location")
    INVALID_LOCATION,
    @SerializedName("apparent_data")
    APPARENT_DATA,
    @SerializedName("start_conflict")
    START_CONFLICT,
    @SerializedName("no_data")
    NO_DATA,
    @SerializedName("tag_conflict")
    TAG_CONFLICT,
    @SerializedName("user_label")
    USER_LABEL,
    @SerializedName("standby")
    STANDBY;

    public static DriveStartStopMethod getDriveStartStopMethod(final int code) {
        // Unknown codes fall back to AUTOMATIC, e.g. code 8 or -1 yields AUTOMATIC.
        DriveStartStopMethod method = DriveStartStopMethod.AUTOMATIC;
        switch (code) {
            case 0:
                method = MANUAL;
                break;
            case 1:
                method = AUTOMATIC;
                break;
            case 2:
                method = TAG;
                break;
            case 3:
                method = FORCED;
                break;
            case 4:
                method = RESTART;
                break;
            case 5:
                method = LOW_BATTERY;
                break;
            case 6:
                method = INVALID_LOCATION;
                break;
            case 7:
                // Code 7 is USER_LABEL, whose ordinal is 11, so from here on codes and ordinals
                // differ.
                method = USER_LABEL;
                break;
        }
        return method;
    }

    public static int getDriveStartStopMethodCode(DriveStartStopMethod method) {
        // Constants without a case (APPARENT_DATA, START_CONFLICT, NO_DATA, TAG_CONFLICT, STANDBY)
        // keep the default code 1, so turning them into a code and back yields AUTOMATIC.
        int code = 1;
        switch (method) {
            case MANUAL:
                code = 0;
                break;
            case AUTOMATIC:
                code = 1;
                break;
            case TAG:
                code = 2;
                break;
            case FORCED:
                code = 3;
                break;
            case RESTART:
                code = 4;
                break;
            case LOW_BATTERY:
                code = 5;
                break;
            case INVALID_LOCATION:
                code = 6;
                break;
            case USER_LABEL:
                code = 7;
                break;
        }
        return code;
    }

    /**
     * Delegates to DriveStartStopMethodCreator, which reads back the ordinal that writeToParcel
     * writes.
     */
    public static final Parcelable.Creator<DriveStartStopMethod> CREATOR = new DriveStartStopMethodCreator();

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal, not the code from getDriveStartStopMethodCode; reordering the
        // constants changes what parceled values mean.
        dest.writeInt(this.ordinal());
    }

}
