/*
 * Fetches drive labels since a stored label sequence. The last stored sequence is sent as a
 * parameter, and a successful reply's sequence replaces it while its labels go to storage through
 * saveTripLabels.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.TripLabelsResponse;
import com.talvario.drivewell.service.CLog;

final class GetDriveLabelsTask extends AppServerAsyncTask<Void, TripLabelsResponse>
{
    final ModelHost context;
    
    public GetDriveLabelsTask(final Callback<TripLabelsResponse> a_callback, final ModelHost a_context) {
        super(HttpMethod.GET, "/mobile/v3/get_drive_labels", null, null, new TripLabelsResponseToken().getType(), a_callback, "GetDriveLabelsTask", a_context);
        this.context = a_context;
    }
    
    /**
     * Read when the request is being prepared rather than at construction, so each run sends the
     * latest stored sequence.
     */
    @Override
    protected final void onBeforeRequest() {
        this.addParameter("label_sequence", "" + this.getPrefInt("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE"));
    }
    
    @Override
    protected final void onResponse(final TripLabelsResponse appServerResponse) {
        this.handleResponse((TripLabelsResponse)appServerResponse);
    }
    
    private void handleResponse(final TripLabelsResponse tripLabelsResponse) {
        CLog.i("GetDriveLabelsTask", this.taskId + " doInBackgroundEndCallback start success=" + tripLabelsResponse.isSuccess);
        // On failure neither the sequence nor the labels change, so the next request asks again
        // from the same point.
        if (tripLabelsResponse.isSuccess) {
            this.putPrefInt("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", tripLabelsResponse.labelSequence);
            this.context.getStorage().saveTripLabels(tripLabelsResponse.driveLabels);
        }
    }
}
