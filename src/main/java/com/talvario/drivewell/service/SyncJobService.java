/*
 * Runs a scheduled sync job. onStartJob registers a receiver for the sync-finished broadcast, then
 * broadcasts a sync request and returns true so the job stays running while the sync happens.
 * onStopJob removes the receiver if it is still registered.
 */
package com.talvario.drivewell.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.talvario.drivewell.api.IntentResolver;

/**
 * For Android L and up, runs a sync job by broadcasting a sync request and waiting for it to finish.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SyncJobService extends JobService {
    JobParameters jobParameters;
    boolean registered = false;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        CLog.i("TelematicsSyncService", "on start job: " + jobParameters.getJobId());
        this.jobParameters=jobParameters;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentResolver.qualifyAction(this, "action.SYNC_FINISHED"));
        synchronized(this) {
            // Registered before the request is sent, so a quick finished broadcast is not missed.
            registerReceiver(syncReceiver, intentFilter);
            registered = true;
        }
        sendBroadcast(new Intent(IntentResolver.qualifyAction(this, "action.SYNC_NOW_REQUEST")));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CLog.i("TelematicsSyncService", "on stop job: " + jobParameters.getJobId());
        synchronized(this) {
            // The flag prevents unregistering a receiver that was never registered or was already
            // removed here.
            if ( registered ) {
                unregisterReceiver(syncReceiver);
            }
            registered = false;
        }
        // Returning true asks JobScheduler to reschedule the job.
        return true;
    }
    //callback for sync complete, ie. job finished.
    BroadcastReceiver syncReceiver = new TelematicsSyncReceiver(this);
}
