/*
 * Fetches the drive list since the stored processing sequence. On success, onResponse stores the
 * new sequence, records the drives in storage and sets the listChanged and missingDownloads flags.
 * onFinished reads those flags, so it relies on onResponse having run first for the same response.
 * When the response succeeded and the list changed, downloads are flagged, or this task was queued
 * with Delay.NONE, it enqueues a GetAwsTokensTask with no delay.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.TripListResponse;
import com.talvario.drivewell.service.CLog;

final class GetDriveListTask extends AppServerAsyncTask<Void, TripListResponse>
{
    final ModelHost context;
    final Delay delay;
    /**
     * Both flags are set only by handleResponse and stay false when the response failed.
     */
    boolean listChanged;
    boolean missingDownloads;
    
    public GetDriveListTask(final Delay a_delay, final Callback<TripListResponse> a_callback, final ModelHost a_context) {
        super(HttpMethod.GET, "/mobile/v3/get_drive_list", null, null, new TripListResponseToken().getType(), a_callback, "GetDriveListTask", a_context);
        this.listChanged = false;
        this.missingDownloads = false;
        this.context = a_context;
        this.delay = a_delay;
    }
    
    @Override
    protected final void onBeforeRequest() {
        this.addParameter("processing_sequence", "" + this.getPrefInt("com.talvario.drivewell.DRIVE_LIST_SEQUENCE"));
    }
    
    @Override
    protected final void onFinished(final TripListResponse appServerResponse) {
        this.downloadNewResults((TripListResponse)appServerResponse);
    }
    
    @Override
    protected final void onResponse(final TripListResponse appServerResponse) {
        this.handleResponse((TripListResponse)appServerResponse);
    }
    
    private void downloadNewResults(final TripListResponse tripListResponse) {
        // For example, a successful reply that changes nothing and reports nothing missing, from a
        // task queued with any delay other than NONE, enqueues nothing.
        if (tripListResponse.isSuccess && (this.listChanged || this.missingDownloads || this.delay == Delay.NONE)) {
            CLog.i("GetDriveListTask", this.taskId + " downloading new results reason=" + (this.listChanged ? " change" : "") + (this.missingDownloads ? " missingDownloads" : "") + ((this.delay == Delay.NONE) ? " Delay.NONE" : ""));
            // Queued with a null callback and Delay.NONE, whatever delay this task itself had.
            this.context.getRemoteTaskScheduler().enqueue(new GetAwsTokensTask(null, this.context), Delay.NONE, null);
        }
    }
    
    private void handleResponse(final TripListResponse tripListResponse) {
        if (tripListResponse.isSuccess) {
            this.putPrefInt("com.talvario.drivewell.DRIVE_LIST_SEQUENCE", tripListResponse.processingSequence);
            this.listChanged = this.context.getStorage().recordDrives(tripListResponse.drives, "GetDriveListTask");
            // Takes isSyncReady's result as is; downloadNewResults treats it as one of the reasons
            // to queue the token fetch.
            this.missingDownloads = this.context.getStorage().isSyncReady();
            this.context.getStorage().notifyIfPending();
        }
    }
}
