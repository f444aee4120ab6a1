/*
 * Writes nullable Booleans and Dates to a Parcel as sentinel-coded primitives and reads them back;
 * reads must follow the same order as the writes.
 */
package com.talvario.drivewell.model.util;

import android.os.Parcel;

import java.util.Date;

public final class ParcelUtils {
    
    public static void writeBoolean(Parcel parcel, Boolean value) {
        // The encoding is null → -1, true → 1, false → 0; readBoolean treats any other int as
        // false.
        if (value == null) {
            parcel.writeInt(-1);
        } else if (value.booleanValue()) {
            parcel.writeInt(1);
        } else {
            parcel.writeInt(0);
        }
    }

    public static Boolean readBoolean(Parcel parcel) {
        int value = parcel.readInt();
        return value == -1?null:(value == 1?Boolean.valueOf(true):Boolean.valueOf(false));
    }

    public static void writeDate(Parcel parcel, Date value) {
        if (value == null) {
            // Null is stored as 0, so a Date at exactly the epoch reads back as null.
            parcel.writeLong(0L);
        } else {
            parcel.writeLong(value.getTime());
        }
    }

    public static Date readDate(Parcel parcel) {
        long value = parcel.readLong();
        return value == 0L?null:new Date(value);
    }
}
