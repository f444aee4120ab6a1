/*
 * Gathers the device settings sent to the app server. Every field is final and is set once. The OS
 * name and the nickname come from field initializers. The locale is read from StringUtils2 during
 * construction. The push token and the flags come from the caller. Because the locale is copied at
 * construction, a later locale change does not show in an existing instance.
 */
package com.talvario.drivewell.model.types;

import android.os.Build;

import com.talvario.drivewell.model.util.StringUtils2;

/**
 * Device settings sent to the app server: the OS, the device nickname,
 * the notification and upload preferences, and the locale.
 * 
 */
public class DeviceSettingsRequest {
	final String deviceOs = "ANDROID";
	final String pushToken;
	/**
	 * Build.MODEL is read when the instance is created, so the device model becomes the nickname.
	 */
	final String deviceNickname = Build.MODEL;
	final boolean useNotificationsForInvites;
	final boolean useNotificationsForFriendMessages;
	final boolean useNotificationsForNewResults;
	final boolean useNotificationsForBadges;
	final boolean uploadWifiOnly;
	final String locale;
	final boolean hasGyro;
	
	/**
	 * All six trailing arguments are booleans, so only their position tells them apart: new
	 * results first, then invites, friend messages, badges, Wi-Fi only and gyro. Swapping two of
	 * them still compiles and sends the wrong flag.
	 */
	public DeviceSettingsRequest(String pushToken,
			boolean useNotificationsForNewResults,
			boolean useNotificationsForInvites,
			boolean useNotificationsForFriendMessages,
			boolean useNotificationsForBadges,
			boolean uploadWifiOnly, boolean hasGyro) {
		
		this.pushToken = pushToken;
		this.useNotificationsForInvites = useNotificationsForInvites;
		this.useNotificationsForFriendMessages = useNotificationsForFriendMessages;
		this.useNotificationsForNewResults = useNotificationsForNewResults;
		this.useNotificationsForBadges = useNotificationsForBadges;
		this.uploadWifiOnly = uploadWifiOnly;
		this.locale = StringUtils2.getLocale();
		this.hasGyro = hasGyro;
	}
	
	@Override
	public String toString() {
		return "DeviceSettingsRequest [" +
				"deviceOs=" + deviceOs +
				", pushToken=" + pushToken +
				", deviceNickname=" + deviceNickname +
				", useNotificationsForInvites=" + useNotificationsForInvites +
				", useNotificationsForFriendMessages=" + useNotificationsForFriendMessages +
				", uploadWifiOnly=" + uploadWifiOnly +
				", useNotificationsForNewResults=" + useNotificationsForNewResults +
				", locale=" + locale +
				"]";
	}
}
