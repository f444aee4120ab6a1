/*
 * Two-valued flag telling whether a sync is in progress.
 */
package com.talvario.drivewell.model.types;

public enum ServiceSyncState {
    NOT_SYNCHING, SYNCHING
}
