/*
 * Driving event kinds, each with a numeric value, that can be passed through an Android Parcel.
 * Parcelling writes the ordinal rather than the value, and reading indexes values() with that
 * ordinal, so both ends must share the same constant order.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

public enum MapEventType implements Parcelable {

    /**
     * Each value currently equals the constant's ordinal; reordering the constants would change
     * the ordinals that get parcelled.
     */
    HARD_BRAKE(0), HARD_ACCEL(1), HARD_TURN(2), PHONE_MOVED(3);

    private int value;
    MapEventType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    @Override
    public final int describeContents() {
        // Zero means the parcelled form holds no file descriptors.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<MapEventType> CREATOR = new Creator<MapEventType>() {
        @Override
        public final MapEventType createFromParcel(Parcel parcel) {
            // An int outside 0 to 3 throws ArrayIndexOutOfBoundsException.
            return values()[parcel.readInt()];
        }

        @Override
        public final MapEventType[] newArray(int size) {
            return new MapEventType[size];
        }
    };

}
