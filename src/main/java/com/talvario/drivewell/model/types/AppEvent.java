package com.talvario.drivewell.model.types;

/**
 * Represents things that happen during the app lifecycle
 */
public enum AppEvent {
	/**
	 * Members are compared by name or ordinal wherever they are used, so renaming or reordering
	 * them changes that behaviour.
	 */
	NEW_DRIVE_RESULTS,
	PUSHED_INITIAL_LOCATION
}
