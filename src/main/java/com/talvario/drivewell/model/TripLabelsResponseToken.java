package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.TripLabelsResponse;
import com.google.gson.reflect.TypeToken;

/**
 * Captures TripLabelsResponse as a Gson TypeToken; GetDriveLabelsTask uses it as its response
 * type.
 */
final class TripLabelsResponseToken extends TypeToken<TripLabelsResponse>
{
}
