package com.talvario.drivewell.model.types;

/**
 * Simple enum for detecting if a change in network state is disconnect or not.
 */
public enum NetworkStateChange {
    /**
     * Lets listeners tell a connect from a disconnect.
     */
    CONNECTED,
    DISCONNECTED
}
