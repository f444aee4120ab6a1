package com.talvario.drivewell.api;

/**
 * the possible operating states of the recording service */
public enum ServiceState {
	/**
	 * Only the constant names are shown; this enum is not Parcelable.
	 */
	WAITING_FOR_TRIP, RECORDING, LOW_BATTERY, STANDBY
}
