/*
 * Two-valued tag connection flag, delivered through onTagStateChange.
 */
package com.talvario.drivewell.model.types;

public enum TagStateChange {
    CONNECTED, DISCONNECTED
}
