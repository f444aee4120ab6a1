package com.talvario.drivewell.widgets;

import android.view.View;

import com.talvario.drivewell.api.DriveDetectorType;

/**
 * Shows the tag connection label while the active drive detector is TAG and the tag is connected,
 * and hides it otherwise. Like the other warnings, it waits for the model and a resumed activity.
 */
final class TagRefreshTask implements Runnable
{
    final TagConnectionStateTextView view;

    TagRefreshTask(TagConnectionStateTextView view)
    {
        this.view = view;
    }

    @Override
    public final void run()
    {
        // Does nothing until the configuration is loaded and the activity is in the foreground, so
        // the last visibility stays until then.
        if ((view.activity.getServiceLifecycle() != null) && (view.activity.getServiceLifecycle().getConfiguration() != null)
                && view.activity.isInForeground()) {
            int newVisibility = View.GONE;
            if (view.activity.getServiceLifecycle().getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG
                    && view.activity.getServiceLifecycle().getEventStore().isTagConnected()) {
                newVisibility = View.VISIBLE;
            }
            // Set only on change, so repeated runs in the same state leave the view untouched.
            if (view.getVisibility() != newVisibility) {
                view.setVisibility(newVisibility);
            }
        }
    }
}
