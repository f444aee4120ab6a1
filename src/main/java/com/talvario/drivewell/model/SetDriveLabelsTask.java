/*
 * Sends the trip labels changed on the device to the app server and records the server's answer.
 * onBeforeRequest reads the dirty labels from storage: when there are none it disables the
 * request, and otherwise it builds the request with the stored label sequence. On a successful
 * response the new sequence is saved, the labels that were sent are marked clean, and the labels
 * the server returned are stored.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.Callback;
import com.talvario.drivewell.model.types.TripLabel;
import com.talvario.drivewell.model.types.TripLabelsRequest;
import com.talvario.drivewell.model.types.TripLabelsResponse;
import com.talvario.drivewell.service.CLog;

import java.util.List;

final class SetDriveLabelsTask extends AppServerAsyncTask {
    final ModelHost model;

    @Override
    protected final void onResponse(AppServerResponse appServerResponse) {
        TripLabelsResponse response = (TripLabelsResponse) appServerResponse;
        onLabelsResponse(response);
    }

    public SetDriveLabelsTask(Callback<TripLabelsResponse> callback, ModelHost model) {
        super(AppServerAsyncTask.HttpMethod.POST,
                "/mobile/v3/set_drive_labels", null, new TripLabelsRequestType().getType(), new TripLabelsResponseType().getType(),
                callback, "SetDriveLabelsTask", model);
        this.model=model;
    }

    @Override
    protected final void onBeforeRequest() {
        List<TripLabel> labels = model.getStorage().getDirtyLabels();
        if (labels.size() == 0) {
            // With nothing to send, the task is disabled, and postData is never set.
            enabled = false;
        } else {
            int labelSeq = getPrefInt("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE");
            postData = new TripLabelsRequest(labelSeq, labels);
        }
    }

    private void onLabelsResponse(TripLabelsResponse response) {
        CLog.i("SetDriveLabelsTask", taskId+" doInBackgroundEndCallback start success=" + response.isSuccess);
        if (response.isSuccess) {
            putPrefInt("com.talvario.drivewell.DRIVE_LABEL_SEQUENCE", response.labelSequence);
            // The labels are read back from postData, so this relies on onBeforeRequest having
            // built the request; labels changed after the request was built stay dirty.
            model.getStorage().markLabelsClean(((TripLabelsRequest) postData).driveLabels);
            model.getStorage().saveTripLabels(response.driveLabels);
        }
    }
}
