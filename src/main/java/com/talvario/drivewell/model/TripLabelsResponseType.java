/*
 * Gives Gson the TripLabelsResponse type, used as SetDriveLabelsTask's response type.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.TripLabelsResponse;
import com.google.gson.reflect.TypeToken;

final class TripLabelsResponseType extends TypeToken<TripLabelsResponse> {
}
