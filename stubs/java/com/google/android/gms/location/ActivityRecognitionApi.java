// Stand-in for play-services-location 8.4.0's
// com.google.android.gms.location.ActivityRecognitionApi (not served by any registry): requests
// and removes activity-recognition updates, delivered to a PendingIntent as
// ActivityRecognitionResult extras.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface ActivityRecognitionApi {
    PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent);

    PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent);
}
