/*
 * Its five callbacks all return immediately, so registering it changes no app state, whatever the
 * service reports.
 */
package com.talvario.drivewell;

import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.model.types.BatteryState;
import com.talvario.drivewell.model.types.ServiceReadyState;
import com.talvario.drivewell.model.types.TagStateChange;
import com.talvario.drivewell.model.types.TelematicsServiceListener;

import java.util.List;

/**
 * {@link com.talvario.drivewell.model.types.TelematicsServiceListener}
 * with empty method implementations
 */
final class NoOpTelematicsServiceListener implements TelematicsServiceListener {


    final MainDrawerActivity activity;


    NoOpTelematicsServiceListener(MainDrawerActivity activity) {
        this.activity = activity;
    }


    /**
     * Ready, tag, trip list, battery and recording-level updates all arrive here and are dropped
     * without touching the activity.
     */
    @Override
    public final void onReady(ServiceReadyState state) {


    }

    @Override
    public final void onTagStateChange(TagStateChange tagStateChange) {

    }

    @Override
    public final void onTripListChanged(List<TripSummary> tripList) {

    }

    @Override
    public final void onBatteryStateChange(BatteryState batteryState) {

    }

    @Override
    public final void onRecordingLevelChanged(RecordingLevel recordingLevel) {

    }


}
