package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.TripLabelsRequest;
import com.google.gson.b.a;

/**
 * Captures the generic request type for Gson deserialization.
 */
final class TripLabelsRequestType extends a<TripLabelsRequest> {
}
