/*
 * Deauthorization reply that adds nothing to the device list of its parent.
 */
package com.talvario.drivewell.model.types;

public class DeauthorizeDeviceResponse extends DeviceSettingsResponse {

}
