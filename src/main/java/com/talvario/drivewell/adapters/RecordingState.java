/*
 * Three states for the recording banner; TripAdapter.bindRecordingStatus picks one for each bind.
 */
package com.talvario.drivewell.adapters;

enum RecordingState{
    LOW,
    HIGH,
    STOPPED
}
