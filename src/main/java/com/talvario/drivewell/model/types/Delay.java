/*
 * Three delay states: none, ok and forced.
 */
package com.talvario.drivewell.model.types;

public enum Delay {
	NONE, OK, FORCED
}
