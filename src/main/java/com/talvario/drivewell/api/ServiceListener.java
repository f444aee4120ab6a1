/*
 * Callback interface receiving service state changes and tick strings.
 */
package com.talvario.drivewell.api;

public interface ServiceListener {
	void onStateChanged(ServiceState state);
	void onTick(String s);
}
