/*
 * Two-valued readiness flag, delivered through TelematicsServiceListener.onReady.
 */
package com.talvario.drivewell.model.types;

public enum ServiceReadyState {
    NOT_READY, READY
}
