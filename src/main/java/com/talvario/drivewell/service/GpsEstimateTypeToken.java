/*
 * Gson type token whose getType gives the GpsEstimateTuple type used when estimates are
 * serialized.
 */
package com.talvario.drivewell.service;

import com.google.gson.reflect.TypeToken;

final class GpsEstimateTypeToken extends TypeToken<GpsEstimateTuple> {
    final GpsLocationController controller;

    GpsEstimateTypeToken(GpsLocationController controller) {
        super();
        this.controller = controller;
    }
}
