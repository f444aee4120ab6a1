/*
 * Enum with a single constant, CHANGE, used as a one-value marker type.
 */
package com.talvario.drivewell.model.types;

public enum LocationProviderChange {
    CHANGE
}
