/*
 * Gives Gson the TripLabelsRequest type, used as SetDriveLabelsTask's request type.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.TripLabelsRequest;
import com.google.gson.reflect.TypeToken;

final class TripLabelsRequestType extends TypeToken<TripLabelsRequest> {
}
