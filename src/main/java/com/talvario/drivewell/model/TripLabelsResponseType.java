package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.TripLabelsResponse;
import com.google.gson.b.a;

/**
 * Captures the generic response type for Gson parsing.
 */
final class TripLabelsResponseType extends a<TripLabelsResponse> {
}
