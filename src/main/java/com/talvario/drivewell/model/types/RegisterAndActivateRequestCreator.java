/*
 * Recreates RegisterAndActivateRequest objects from a Parcel through its package-private Parcel
 * constructor, which this creator can reach because both share a package. It also allocates typed
 * arrays.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

final class RegisterAndActivateRequestCreator implements Parcelable.Creator<RegisterAndActivateRequest> {
    @Override
    public final RegisterAndActivateRequest createFromParcel(final Parcel pIn) {
        return new RegisterAndActivateRequest(pIn);
    }

    @Override
    public final RegisterAndActivateRequest[] newArray(final int pSize) {
        return new RegisterAndActivateRequest[pSize];
    }
}
