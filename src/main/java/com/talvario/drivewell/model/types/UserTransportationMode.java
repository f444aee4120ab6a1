/*
 * Lists the ways a user can travel and converts each mode to and from an int in two ways. Parcels
 * carry the constant's ordinal, while the static helpers use an explicit 0–10 code table that
 * falls back to OTHER. The two agree today because the codes follow declaration order, but only
 * the helpers stay stable if constants are reordered.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

public enum UserTransportationMode implements Parcelable {
    DRIVER,
    PASSENGER,
    NOTCAR,
    FOOT,
    BIKE,
    TRAIN,
    BOAT,
    BUS,
    MOTORCYCLE,
    PLANE,
    OTHER;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so the reading side must see the same constant order;
        // inserting a constant shifts every later value.
        dest.writeInt(ordinal());
    }

    public static final Creator<UserTransportationMode> CREATOR = new Creator<UserTransportationMode>() {
        @Override
        public UserTransportationMode createFromParcel(Parcel in) {
            // An int outside 0..10 makes this array lookup throw ArrayIndexOutOfBoundsException.
            return UserTransportationMode.values()[in.readInt()];
        }

        @Override
        public UserTransportationMode[] newArray(int size) {
            return new UserTransportationMode[size];
        }
    };

    public static UserTransportationMode getUserTransportationMode(int userTransportationModeCode) {
        switch (userTransportationModeCode) {
            case 0: return DRIVER;
            case 1: return PASSENGER;
            case 2: return NOTCAR;
            case 3: return FOOT;
            case 4: return BIKE;
            case 5: return TRAIN;
            case 6: return BOAT;
            case 7: return BUS;
            case 8: return MOTORCYCLE;
            case 9: return PLANE;
            case 10: return OTHER;
            // Unknown codes such as 42 or -1 become OTHER rather than failing.
            default: return OTHER;
        }
    }

    public static int getUserTransportationModeCode(UserTransportationMode userTransportationMode) {
        // A null argument throws NullPointerException at this switch, unlike the null check in
        // VehicleType's helper.
        switch (userTransportationMode) {
            case DRIVER: return 0;
            case PASSENGER: return 1;
            case NOTCAR: return 2;
            case FOOT: return 3;
            case BIKE: return 4;
            case TRAIN: return 5;
            case BOAT: return 6;
            case BUS: return 7;
            case MOTORCYCLE: return 8;
            case PLANE: return 9;
            case OTHER: return 10;
            default: return 10;
        }
    }
}
