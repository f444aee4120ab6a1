/*
 * Carries the id of the device to deauthorize and gives a bracketed text form of it.
 */
package com.talvario.drivewell.model.types;

public class DeauthorizeDeviceRequest {
	public String deviceId;
	
	public DeauthorizeDeviceRequest(String deviceId) {
		this.deviceId = deviceId;
	}
	
	@Override
	public String toString() {
		return "DeauthorizeDeviceRequest [" +
				"deviceId=" + deviceId +
				"]";
	}
}
