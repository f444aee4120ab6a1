/*
 * Parcelable.Creator for NetworkActivityTuple: Android calls createFromParcel to rebuild one tuple
 * through its Parcel constructor and newArray to allocate a typed array, both through private
 * helpers.
 */
package com.talvario.drivewell.service;

import android.os.Parcel;
import android.os.Parcelable;

final class NetworkActivityTupleCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return newFromParcel(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newArrayOf(size);
    }

    private NetworkActivityTuple newFromParcel(Parcel in) {
        return new NetworkActivityTuple(in);
    }

    private NetworkActivityTuple[] newArrayOf(int size) {
        return new NetworkActivityTuple[size];
    }
}
