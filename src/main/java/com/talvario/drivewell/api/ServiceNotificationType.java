package com.talvario.drivewell.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kinds of warning notification the service asks the app to show or clear. The order follows
 * the notification ids 19030 to 19040 of the app's ServiceNotificationReceiver.
 */
public enum ServiceNotificationType implements Parcelable {
	NETLOC,
	GPS,
	GOOGLE_PLAY_SERVICE,
	INACTIVE_BTLE_TAG_FOUND,
	BTLE_TAG_IMPACT_ALERT,
	BTLE_DISABLED,
	SVR_ALERT,
	PANIC_BUTTON,
	GPS_PERMISSION,
	GPS_FAILURE,
	STANDBY_MODE;

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<ServiceNotificationType> CREATOR = new Parcelable.Creator<ServiceNotificationType>() {
		@Override
		public ServiceNotificationType createFromParcel(Parcel in) {
			// Decodes by ordinal, so the declared order is part of the parcel format.
			return ServiceNotificationType.values()[in.readInt()];
		}

		@Override
		public ServiceNotificationType[] newArray(int size) {
			return new ServiceNotificationType[size];
		}
	};
}
