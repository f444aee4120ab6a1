/*
 * Two-valued flag, REMOTE or LOCAL, for a trip list change.
 */
package com.talvario.drivewell.model.types;

public enum TripListChange {
    REMOTE, LOCAL
}
