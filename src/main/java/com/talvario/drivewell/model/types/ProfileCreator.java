/*
 * Rebuilds Profile objects from a Parcel through Profile's Parcel constructor, and allocates typed
 * Profile arrays for Android.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

final class ProfileCreator implements Parcelable.Creator<Profile> {
    @Override
    public final Profile createFromParcel(final Parcel pIn) {
        return new Profile(pIn);
    }

    @Override
    public final Profile[] newArray(final int pSize) {
        return new Profile[pSize];
    }
}
