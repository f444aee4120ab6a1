/*
 * Two states that say whether a competition mode is active or not.
 */
package com.talvario.drivewell.model.types;

public enum CompetitionMode {
	ACTIVE, NOT_ACTIVE
}
