package com.talvario.drivewell.model.types;

/**
 * Simple enum for passing the permission type that has been granted.
 */
public enum PermissionGranted {
    /**
     * Identifies which runtime permission the user just granted.
     */
    EXTERNAL_STORAGE,
    FINE_LOCATION
}
