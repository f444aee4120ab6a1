/*
 * Screen with one button that starts or stops a manually recorded drive through the telematics
 * manager. The current recording level is cached in a field and decides the button's look: HIGH
 * shows the stop button, LOW the start button. The level arrives by three paths, and all of them
 * go through onRecordingLevelChanged: the manager's value on resume, event-bus posts, and the
 * result of a successful click.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.model.types.TelematicsServiceException;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

public final class ManualRecordFragment extends DriveWellFragment implements View.OnClickListener {
    Button startStopButton;
    /**
     * Starts at LOW, so a first report of LOW counts as no change, and the button keeps its
     * layout-defined look until a different level arrives.
     */
    RecordingLevel recordingLevel = RecordingLevel.LOW;

    public static ManualRecordFragment newInstance() {
        return new ManualRecordFragment();
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The button is looked up in the activity's view hierarchy, not in the fragment's own
        // view.
        this.startStopButton = (Button) getActivity().findViewById(R.id.startStopButton);
        this.startStopButton.setOnClickListener(this);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.layoutId = R.layout.fragment_manual_record;
        this.titleResId = R.string.menu_manual_record;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Pulls the manager's current level each time the screen resumes, so the button matches
        // it.
        onRecordingLevelChanged(this.appComponent.getTelematicsManager().getRecordingLevel());
    }

    @Subscribe
    public final void onRecordingLevelChanged(RecordingLevel recordingLevel) {
        // Null and unchanged levels are ignored. A level other than HIGH or LOW is stored but
        // leaves the button as it was.
        if (recordingLevel != null && this.recordingLevel != recordingLevel) {
            this.recordingLevel = recordingLevel;
            switch (recordingLevel) {
                case HIGH:
                    showStopButton();
                    return;
                case LOW:
                    showStartButton();
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.startStopButton) {
            try {
                // After a successful manual stop or start, the level is switched locally to LOW or
                // HIGH at once. If the call returns false, only a toast is shown and the level
                // stays. A TelematicsServiceException is logged and also leaves the level
                // unchanged.
                if (this.recordingLevel == RecordingLevel.HIGH) {
                    if (this.appComponent.getTelematicsManager().stopDriveManually()) {
                        onRecordingLevelChanged(RecordingLevel.LOW);
                        return;
                    } else {
                        showToastFromResource("ManualRecordFragment", R.string.manualRecordStopFailed, 1);
                        return;
                    }
                } else if (this.recordingLevel == RecordingLevel.LOW) {
                    if (this.appComponent.getTelematicsManager().startDriveManually()) {
                        onRecordingLevelChanged(RecordingLevel.HIGH);
                        return;
                    } else {
                        showToastFromResource("ManualRecordFragment", R.string.manualRecordStartFailed, 1);
                        return;
                    }
                } else {
                    return;
                }
            } catch (TelematicsServiceException e) {
                CLog.e("ManualRecordFragment", "onClick", e);
                return;
            }
        }
    }

    private void showStartButton() {
        this.startStopButton.setText(R.string.manualRecordStart);
        this.startStopButton.setBackgroundResource(R.drawable.manual_record_button_green);
        this.startStopButton.setEnabled(true);
        this.startStopButton.setVisibility(0);
    }

    private void showStopButton() {
        this.startStopButton.setText(R.string.manualRecordStop);
        this.startStopButton.setBackgroundResource(R.drawable.manual_record_button_red);
        this.startStopButton.setEnabled(true);
        this.startStopButton.setVisibility(0);
    }
}
