/*
 * Enum of two location sources, each carrying a short label that toString returns; it is parceled
 * by ordinal so it can travel inside a Parcel.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

/** constants for how location data was acquired */
public enum LocationSource implements Parcelable {
	GPS("gpsloc"),
	NETLOC("netloc");

	public final String name;

	public static final Parcelable.Creator<LocationSource> CREATOR = new Parcelable.Creator<LocationSource>() {
		@Override
		public LocationSource createFromParcel(Parcel source) {
			// Maps back the ordinal written by writeToParcel, so reordering or removing constants
			// changes what an already parceled value decodes to.
			return LocationSource.values()[source.readInt()];
		}

		@Override
		public LocationSource[] newArray(int size) {
			return new LocationSource[size];
		}
	};

	private LocationSource(String s) {
		name = s;
	}

	@Override
	public final String toString() {
		return name;
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.ordinal());
	}
}
