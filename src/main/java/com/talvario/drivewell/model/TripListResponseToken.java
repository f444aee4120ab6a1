package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.TripListResponse;
import com.google.gson.reflect.TypeToken;

/**
 * Captures TripListResponse as a Gson TypeToken; GetDriveListTask uses it as its response type.
 */
final class TripListResponseToken extends TypeToken<TripListResponse>
{
}
