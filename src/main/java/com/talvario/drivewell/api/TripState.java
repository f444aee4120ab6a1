package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of a drive.
 */
public enum TripState implements Parcelable {
	/** Drive is recording */
	RECORDING,
	/** Drive is completed with phone and is waiting for upload to CMT */
	WAITING_FOR_UPLOAD,
	/** Drive waiting for results from CMT*/
	WAITING_FOR_RESULTS,
	/** Drive is complete and results from CMT are displayed */
	COMPLETE,
	/** Errors on collecting location data or sending to CMT*/
	ERROR;

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<TripState> CREATOR = new Parcelable.Creator<TripState>() {
		@Override
		public TripState createFromParcel(Parcel in) {
			// Decodes by ordinal, so the declared order is part of the parcel format; this is
			// separate from getCode numbering.
			return TripState.values()[in.readInt()];
		}

		@Override
		public TripState[] newArray(int size) {
			return new TripState[size];
		}
	};

	/**
	 * Maps the external code to a state; an unknown code falls back to COMPLETE, the same as 0.
	 * Example: 2 gives WAITING_FOR_RESULTS, while its ordinal is also 2 and 3 gives
	 * WAITING_FOR_UPLOAD whose ordinal is 1.
	 */
	public static TripState getDriveState(int code) {
		TripState out;
		switch (code) {
			case 0:
				out = COMPLETE;
				break;
			case 1:
				out = RECORDING;
				break;
			case 2:
				out = WAITING_FOR_RESULTS;
				break;
			case 3:
				out = WAITING_FOR_UPLOAD;
				break;
			case 4:
				out = ERROR;
				break;
			default:
				out = COMPLETE;
				break;
		}
		return out;
	}

	/**
	 * Maps a drive state to its integer code
	 * @param ds the drive state
	 * @return the integer representation 0-4
	 */
	public static int getCode(TripState ds) {
		int out;
		// A null argument throws NullPointerException at the switch.
		switch (ds) {
			case RECORDING:
				out = 1;
				break;
			case WAITING_FOR_RESULTS:
				out = 2;
				break;
			case WAITING_FOR_UPLOAD:
				out = 3;
				break;
			case ERROR:
				out = 4;
				break;
			// The default falls through into COMPLETE, so any constant added without its own case
			// encodes as 0.
			default:
			case COMPLETE:
				out = 0;
				break;
		}
		return out;
	}
}
