package com.talvario.drivewell.common;

/**
 * Only SUCCESS carries meaningful byte and file counts in NetworkResult.
 */
public enum NetworkResultStatus {
    SUCCESS,
    NETWORK_FAILURE,
    LOCAL_FAILURE, /* something failed locally on the phone */
    UNCHANGED, /* nothing changed on the server */
    NO_CREDENTIALS, /* not logged in */
    CREDENTIALS_EXPIRED,
    NO_ACTION
}
