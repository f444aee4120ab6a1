/*
 * Parcelable.Creator that rebuilds StartStopTuple objects through their Parcel constructor and
 * makes typed arrays for them. It is declared without a type argument, so both methods return
 * Object types.
 */
package com.talvario.drivewell.service;

import android.os.Parcel;
import android.os.Parcelable;

final class StartStopTupleCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return parseTuple(parcel);
    }

    @Override
    public Object[] newArray(int length) {
        return newTupleArray(length);
    }

    private StartStopTuple parseTuple(Parcel in) {
        return new StartStopTuple(in);
    }

    private StartStopTuple[] newTupleArray(int length) {
        // The array has the requested length and every slot is null until filled.
        return new StartStopTuple[length];
    }
}
