/*
 * Callback interface for telematics service changes: recording level, tag connection state,
 * battery state, readiness, and the current trip list as TripSummary values.
 */
package com.talvario.drivewell.model.types;

import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.TripSummary;

import java.util.List;

public interface TelematicsServiceListener {
    void onRecordingLevelChanged(RecordingLevel level);
    void onTagStateChange(TagStateChange tagStateChange);
    void onBatteryStateChange(BatteryState batteryState);
    void onReady(ServiceReadyState readyState);
    void onTripListChanged(List<TripSummary> trips);
}
