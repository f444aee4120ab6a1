package com.talvario.drivewell.api;

import java.util.Set;

/**
 * configuration of the telematics service
 */
public abstract class ServiceConfiguration {
	abstract public String getCmtApiKey();

	abstract public String getBackendSystem();

	abstract public String getAwsRegion();

	/**
	 * Defaults to release mode; subclasses override it to select non-release behaviour.
	 */
	public boolean isReleaseMode() {
		return true;
	}

	/** set this to true to register a listener instead of relying on broadcasts */
	public boolean isStandalone() {
		return false;
	}

	/** set to false to not get onTick() callbacks */
	public boolean isTickCallbackActive() {
		return false;
	}

	/** @return default online detector */
	public DriveDetectorType getDefaultDriveDetector() {
		return DriveDetectorType.GP;
	}

	/** @return the set of available/supported country codes for this configuration, or null for all available */
	public Set<String> getValidCountries() {
		return null;
	}
	@Override
	public String toString()
	{
		// Calls every getter, including the abstract ones, so subclasses must return from them
		// without needing state that is set later.
		return "DriveWellManagerConfiguration "
			+ " backend=" + getBackendSystem()
			+ " region=" + getAwsRegion()
			+ " isRelease=" + isReleaseMode()
			+ " isStandalone=" + isStandalone()
			+ " isTickCallbackActive=" + isTickCallbackActive()
			+ " detector=" + getDefaultDriveDetector()
			+ " countries=" + getValidCountries();
	}
}
