/*
 * Captures the FraudTuple type for Gson; DriveDetectorBase uses its getType() when serializing
 * fraud tuples.
 */
package com.talvario.drivewell.service;

import com.google.gson.reflect.TypeToken;

/**
 * Gson type token for {@link FraudTuple}.
 */
final class FraudTupleTypeToken extends TypeToken<FraudTuple> {
    final DriveDetectorBase owner;

    FraudTupleTypeToken(DriveDetectorBase owner) {
        super();
        this.owner = owner;
    }
}
