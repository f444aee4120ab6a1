/*
 * Holds the recording level and three pending counts, with getters only. The public constructor
 * fills it, writeToParcel flattens it, and CREATOR rebuilds it through the package-private Parcel
 * constructor. Those two methods must handle the same four values in the same order.
 */
package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Current state of the pending trips.
 */
public class PendingTripsState implements Parcelable {

	@Override
	public String toString() {
		return "PendingTripsState [mRecordingLevel=" + mRecordingLevel
				+ ", pendingUploadCount=" + pendingUploadCount
				+ ", pendingDriveCount=" + pendingDriveCount
				+ ", uploadFileCount=" + uploadFileCount + "]";
	}

	/**
	 * Reads in writeToParcel's order (level, upload count, drive count, file count); a mismatch
	 * would hand each later value to the wrong field.
	 */
	PendingTripsState(Parcel in) {
		mRecordingLevel = in.readParcelable(RecordingLevel.class.getClassLoader());
		pendingUploadCount = in.readInt();
		pendingDriveCount = in.readInt();
		uploadFileCount = in.readInt();
	}

	/**
	 * Required by the Parcelable contract; the platform finds it by this exact name when
	 * unparceling.
	 */
	public static final Parcelable.Creator<PendingTripsState> CREATOR
			= new Parcelable.Creator<PendingTripsState>() {
		@Override
		public PendingTripsState createFromParcel(Parcel in) {
			return new PendingTripsState(in);
		}

		@Override
		public PendingTripsState[] newArray(int size) {
			return new PendingTripsState[size];
		}
	};

	/**
	 * Note the argument order: upload count, then drive count, then file count.
	 */
	public PendingTripsState(RecordingLevel rl, int pendingUploadCount, int pendingDriveCount, int uploadFileCount) {
		this.mRecordingLevel = rl;
		this.pendingUploadCount = pendingUploadCount;
		this.pendingDriveCount = pendingDriveCount;
		this.uploadFileCount = uploadFileCount;
	}

	/**
	 * current recording level
	 */
	private RecordingLevel mRecordingLevel;

	/**
	 * total count of upload files pending
	 */
	private int pendingUploadCount;

	/**
	 * total count of trips that are pending
	 */
	private int pendingDriveCount;

	/**
	 * total count of files in the trip data folder
	 */
	private int uploadFileCount;

	public RecordingLevel getRecordingLevel() {
		return mRecordingLevel;
	}

	public int getPendingUploadCount() {
		return pendingUploadCount;
	}

	public int getPendingDriveCount() {
		return pendingDriveCount;
	}

	public int getUploadFileCount() {
		return uploadFileCount;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The level is written with writeParcelable, which also records a null level so
		// readParcelable returns null.
		dest.writeParcelable(mRecordingLevel, flags);
		dest.writeInt(pendingUploadCount);
		dest.writeInt(pendingDriveCount);
		dest.writeInt(uploadFileCount);
	}

}
