/*
 * Enumerates three battery states as bare constants with no keys or methods.
 */
package com.talvario.drivewell.model.types;

public enum BatteryState {
    OK,
    LOW,
    UNKNOWN
}
