/*
 * Reply listing device entries. Each entry has an id, a nickname, the authorization, last request
 * and last upload dates, and whether it holds a push token.
 */
package com.talvario.drivewell.model.types;

import java.util.Date;
import java.util.List;

public class DeviceSettingsResponse extends AppServerResponse {
	
	/**
	 * Has no initializer, so it stays null until assigned, and toString then prints devices=null.
	 */
	List<DeviceSettings> devices;
	
	/**
	 * This is an inner class, not a static one, so each entry is bound to an enclosing response
	 * instance and needs one to be created.
	 */
	class DeviceSettings {
		String deviceId;
		String deviceNickname;
		Date authorizedDate;
		Date lastRequestDate;
		Date lastUploadDate;
		boolean hasPushToken;
		
		public DeviceSettings(String deviceId,
				String deviceNickname, Date authorizedDate,
				Date lastRequestDate, Date lastUploadDate, boolean hasPushToken) {
			this.deviceId = deviceId;
			this.deviceNickname = deviceNickname;
			this.authorizedDate = authorizedDate;
			this.lastRequestDate = lastRequestDate;
			this.lastUploadDate = lastUploadDate;
			this.hasPushToken = hasPushToken;
		}
		
		@Override
		public String toString() {
			return "DeviceSettings [" +
					"deviceId=" + deviceId +
					", deviceNickname=" + deviceNickname +
					", authorizedDate=" + authorizedDate +
					", lastRequestDate=" + lastRequestDate +
					", lastUploadDate=" + lastUploadDate +
					", hasPushToken=" + hasPushToken +
					"]";
		}
	}

	
	@Override
	public String toString() {
		return "DeviceSettingsResponse [" +
				"devices=" + devices +
				"]";
	}


}
