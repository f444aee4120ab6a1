/*
 * Timed event carrying a tag MAC address, built on TimedEvent with the given clock; toString shows
 * the address and timestamp.
 */
package com.talvario.drivewell.service;

public class TagActivationTuple extends TimedEvent {
	
	public final String tagMacAddress;

	public TagActivationTuple(String macAddress, SyncedClock clock) {
		super(clock);
		this.tagMacAddress = macAddress;
	}

	@Override
	public String toString() {
		return "TagActivationTuple [tagMacAddress=" + tagMacAddress + ", ts="
				+ ts + "]";
	}
	
}
