/*
 * Rebuilds ProcessedTripSummary objects from a Parcel by delegating to their Parcel constructor,
 * and allocates typed arrays of them for Android.
 */
package com.talvario.drivewell.model.types;

import android.os.Parcel;
import android.os.Parcelable;

final class ProcessedTripSummaryCreator implements Parcelable.Creator<ProcessedTripSummary> {
    @Override
    public final ProcessedTripSummary createFromParcel(final Parcel pIn) {
        return new ProcessedTripSummary(pIn);
    }

    @Override
    public final ProcessedTripSummary[] newArray(final int pSize) {
        return new ProcessedTripSummary[pSize];
    }
}
