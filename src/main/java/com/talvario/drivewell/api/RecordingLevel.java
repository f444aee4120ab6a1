package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * How intensively the service records: HIGH while a drive is being recorded, LOW while only
 * watching for a drive to start. Gson names each constant by its annotated lowercase string,
 * as for DriveStartStopMethod.
 */
public enum RecordingLevel implements Parcelable {
	/**
	 * Gson reads and writes the annotated names. Renaming a constant keeps the JSON, but changing
	 * an annotation changes it.
	 */
	@SerializedName("high")
	HIGH,
	@SerializedName("low")
	LOW;

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		// Written by ordinal. Reordering or inserting constants breaks reading the parcel, while
		// adding new ones at the end does not.
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<RecordingLevel> CREATOR = new Parcelable.Creator<RecordingLevel>() {
		@Override
		public RecordingLevel createFromParcel(Parcel in) {
			// Decodes by ordinal, so the declared order is part of the parcel format.
			return RecordingLevel.values()[in.readInt()];
		}

		@Override
		public RecordingLevel[] newArray(int size) {
			return new RecordingLevel[size];
		}
	};
}
