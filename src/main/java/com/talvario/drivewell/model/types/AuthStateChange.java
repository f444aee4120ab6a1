package com.talvario.drivewell.model.types;

/**
 * These are the types of authentication events.
 */
public enum AuthStateChange {
    /**
     * AUTHENTICATED is the signed-in state; DEREGISTERED is the signed-out state.
     */
    AUTHENTICATED,
    DEREGISTERED
}
