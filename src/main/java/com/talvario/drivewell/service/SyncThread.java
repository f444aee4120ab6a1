/*
 * Runs the long-lived sync loop: one sync at start, then repeated timed waits on a condition, each
 * followed by another sync. The wait timeout depends on the recording level and on whether a drive
 * dataset is waiting to be uploaded. runSync fetches configuration when due, uploads queued
 * datasets, passes uploaded drive data to the trip uploader, uploads logs, and broadcasts start,
 * finish and network activity. The pending drive dataset name is kept in SharedPreferences;
 * finishDataset writes it and runSync clears it once nothing is left to upload. On API 21 and
 * later a periodic JobScheduler job is kept as well, with a shorter period while a dataset is
 * pending.
 */
package com.talvario.drivewell.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;

import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.common.NetworkResult;
import com.talvario.drivewell.common.NetworkResultStatus;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class SyncThread extends Thread {

    private static final String TAG = "NetworkThread";
    /**
     * Preferences key holding the pending drive dataset name; the key's presence alone means a
     * drive upload is pending.
     */
    private static final String LAST_DRIVE_DATASET_KEY = "com.talvario.drivewell.service.LastDriveDataset";
    final Context context;
    final UploadQueue datasetStore;
    final TripUploader tripUploader;
    final ConfigurationFetcher configFetcher;
    final LogUploader localTripList;
    final VTrackUploader tokenRefresher;
    final AwsTokensTask awsTokens;
    final TagStatusManager pendingTracker;
    final ConnectionManager uploadPolicy;
    final SyncedClock activityTracker;
    final SharedPreferences prefs;
    final boolean supportsJobScheduler;
    final Intent syncStartedIntent;
    final Intent configChangedIntent;
    final Intent syncFinishedIntent;
    /**
     * Wait timeout in minutes used while the recording level is HIGH, read once at construction.
     */
    final long drivingUploadPeriodMinutes;

    /**
     * Written by setRecordingLevel and read by run, both under this object's monitor.
     */
    RecordingLevel recordingLevel = RecordingLevel.LOW;

    private final ReentrantLock stateLock;
    private final Condition wakeCondition;

    private BroadcastReceiver syncReceiver;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Fixed job id, so the cancel and schedule calls in scheduleSyncJob always act on the same
     * single job.
     */
    final int jobId = 622217;

    public SyncThread(Context ctx, UploadQueue queue, TripUploader dsu, ConfigurationFetcher cn, VTrackUploader tr,
                      AwsTokensTask at, LogUploader lu, TagStatusManager sn, ConnectionManager up, SyncedClock act,
                      SharedPreferences prefs) {
        this.syncReceiver = new SyncReceiver(this);
        this.connectivityReceiver = new ConnectivityReceiver(this);
        this.context = ctx;
        this.datasetStore = queue;
        this.tripUploader = dsu;
        this.configFetcher = cn;
        this.localTripList = lu;
        this.tokenRefresher = tr;
        this.awsTokens = at;
        this.pendingTracker = sn;
        this.uploadPolicy = up;
        this.activityTracker = act;
        this.prefs = prefs;
        supportsJobScheduler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        syncStartedIntent = new Intent(IntentResolver.qualifyAction(context, "action.SYNC_STARTED"));
        configChangedIntent = new Intent(IntentResolver.qualifyAction(context, "action.CONFIGURATION_CHANGED"));
        syncFinishedIntent = new Intent(IntentResolver.qualifyAction(context, "action.SYNC_FINISHED"));
        drivingUploadPeriodMinutes = DriveWellConfiguration.getLongPref(prefs, 10L,
                "min_driving_upload_period_min", "15");
        stateLock = new ReentrantLock();
        wakeCondition = stateLock.newCondition();
        // listen for broadcast wakeups
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentResolver.qualifyAction(context, "action.APP_FOREGROUND"));
        filter.addAction(IntentResolver.qualifyAction(context, "action.SYNC_NOW_REQUEST"));
        filter.addAction(IntentResolver.qualifyAction(context, "action.UPLOAD_ON_WIFI_SETTING_CHANGED"));
        this.context.registerReceiver(this.syncReceiver, filter);

        // listen to network connectivity changes
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(this.connectivityReceiver, connectivityFilter);

        // Schedules the periodic job at construction, before run has performed any sync.
        if (this.supportsJobScheduler) {
            scheduleSyncJob();
        }
    }

    public final void setRecordingLevel(RecordingLevel lvl) {
        synchronized (this) {
            this.recordingLevel = lvl;
        }
    }

    private void runSync() {
        NetworkResult config = null;
        NetworkResult log = null;
        UploadResult drive = null;
        long startTime = this.activityTracker.now();
        this.context.sendBroadcast(this.syncStartedIntent);
        // When configuration is due, tag updates are sent as well, whether or not the fetch
        // succeeded.
        if (this.configFetcher.isFetchDue()) {
            config = this.configFetcher.fetch();
            if (config.status == NetworkResultStatus.SUCCESS) {
                try {
                    this.context.sendBroadcast(this.configChangedIntent);
                    // Short pause after announcing new configuration before the sync continues; an
                    // interrupt here is only logged.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    CLog.e(TAG, "waiting after config fetch", e);
                }
            }
            this.pendingTracker.sendRecentlyConnectedTags();
            this.pendingTracker.sendTagLocations();
        }

        // Read once at the start so the clearing step below can detect whether finishDataset
        // replaced the name during this sync.
        String lastDriveDataset = getLastDriveDataset();
        if (lastDriveDataset != null) {
            this.datasetStore.waitForDataset(lastDriveDataset);
        }

        this.datasetStore.pruneOldestFiles();

        boolean isNetworkUsable = this.uploadPolicy.isNetworkUsable();
        if (isNetworkUsable) {
            this.datasetStore.refresh();
            boolean drivePending = lastDriveDataset != null;

            int datasetPendingCount = this.datasetStore.getPendingCount();

            boolean dateShouldBeUploaded;
            // With no drive pending, upload is forced only when more than 10 datasets are waiting;
            // for example, 11 forces it but 10 does not.
            if (!drivePending && datasetPendingCount > 10) {
                CLog.i(TAG, "Forcing upload of " + datasetPendingCount + " non-drive datasets");
                dateShouldBeUploaded = true;
            } else {
                dateShouldBeUploaded = drivePending;
            }

            List<String> datasets = null;
            if (dateShouldBeUploaded) {
                // Uploading needs fresh tokens. If the refresh fails, dateShouldBeUploaded stays
                // true, which skips trip processing and keeps the pending name.
                NetworkResultStatus aws = this.awsTokens.execute();
                if (aws == NetworkResultStatus.SUCCESS) {
                    drive = this.datasetStore.uploadPending();
                    // still set when not everything could be uploaded
                    dateShouldBeUploaded = drive.havePendingUploads;
                    datasets = drive.uploadedFiles;
                } else {
                    CLog.w(TAG, "Failed to refresh AWS tokens for uploading waiting files");
                }
            }

            // Trips are processed only after every dataset is uploaded, and processPendingTrips
            // runs only when processUploadedDatasets reports nothing still pending.
            if (!dateShouldBeUploaded && drivePending) {
                drivePending = this.tripUploader.processUploadedDatasets(datasets);
                if (!drivePending) {
                    this.tripUploader.processPendingTrips();
                }
            }

            if (!dateShouldBeUploaded && !drivePending && lastDriveDataset != null) {
                boolean clearPendingUpload = false;
                // Uses the same monitor as finishDataset, so the compare and clear cannot
                // interleave with a new name being written. For example, if the sync began with A
                // and finishDataset stored B in the meantime, B is kept.
                synchronized (SyncThread.this) {
                    String nowPendingDataset =
                            this.prefs.getString(LAST_DRIVE_DATASET_KEY, lastDriveDataset);
                    if (lastDriveDataset.equals(nowPendingDataset)) {
                        setLastDriveDataset(null);
                        CLog.i(TAG, "sync: setIsDrivePendingUpload false, dataset=" + lastDriveDataset);
                        clearPendingUpload = true;
                    } else {
                        CLog.w(TAG, "sync: setIsDrivePendingUpload, " +
                                "not clearing because dataset changed from " + lastDriveDataset + " to " + nowPendingDataset);
                    }
                }

                // only reschedule the job if we cleared the pending dataset
                if (clearPendingUpload && this.supportsJobScheduler) {
                    // Rescheduling switches the job from the 5-minute period to the 4-hour one now
                    // that no dataset is pending.
                    scheduleSyncJob();
                }
            }

            // Runs whenever the network is usable, even when drive uploads are still incomplete.
            Intent tripIntent = new Intent(IntentResolver.qualifyAction(context, "action.LOCAL_TRIP_LIST_CHANGED"));
            context.sendBroadcast(tripIntent);
            log = this.localTripList.uploadWaitingLogs();
            this.tokenRefresher.uploadPending();
        }

        // config, drive and log stay null for steps that did not run in this sync.
        NetworkActivityTuple tuple = NetworkActivityTuple.getTuple(startTime, config, null, drive, log, this.activityTracker);
        if (tuple != null) {
            Intent intent = new Intent(IntentResolver.qualifyAction(context, "action.LOG_NETWORK_ACTIVITY"));
            intent.putExtra("extra.LOG_NETWORK_ACTIVITY", tuple);
            context.sendBroadcast(intent);
        }

        this.context.sendBroadcast(this.syncFinishedIntent);
    }

    /**
     * Records a finished drive dataset as pending, registers it with the trip uploader, switches
     * the job to the faster period and wakes the loop to upload it.
     */
    final void finishDataset(String datasetName, String archiveDatasetName) {
        synchronized (SyncThread.this) {
            setLastDriveDataset(datasetName);
        }
        this.tripUploader.registerDataset(datasetName, archiveDatasetName);
        if (this.supportsJobScheduler) {
            scheduleSyncJob();
        }
        wakeUp();
    }

    /**
     * Callers hold this object's monitor. apply updates the in-memory preferences at once and
     * writes to disk in the background, and a null name removes the key.
     */
    private void setLastDriveDataset(String dataset) {
        SharedPreferences.Editor ed = this.prefs.edit();
        if (dataset != null) {
            ed.putString(LAST_DRIVE_DATASET_KEY, dataset);
        } else {
            ed.remove(LAST_DRIVE_DATASET_KEY);
        }
        ed.apply();
    }

    private synchronized String getLastDriveDataset() {
        return this.prefs.getString(LAST_DRIVE_DATASET_KEY, null);
    }

    private synchronized boolean hasPendingUploads() {
        return this.prefs.contains(LAST_DRIVE_DATASET_KEY);
    }

    /**
     * stateLock must be held to signal the condition; the signal ends the timed await in run
     * early.
     */
    final void wakeUp() {
        this.stateLock.lock();
        try {
            this.wakeCondition.signal();
        } finally {
            this.stateLock.unlock();
        }
    }

    @Override
    public final void run() {
        Thread.currentThread().setName(TAG);
        runSync();
        try {
            while (!Thread.interrupted()) {
                // The recording level is read under the same monitor that setRecordingLevel uses
                // to write it.
                boolean underTest = false;
                synchronized (this) {
                    if (this.recordingLevel == RecordingLevel.HIGH) {
                        underTest = true;
                    }
                }
                this.stateLock.lock();
                try {
                    // Timeouts are drivingUploadPeriodMinutes for HIGH recording, 30 minutes while
                    // a drive dataset is pending, and 24 hours otherwise; wakeUp ends any of them
                    // early.
                    if (underTest) {
                        this.wakeCondition.await(this.drivingUploadPeriodMinutes, TimeUnit.MINUTES);
                    } else if (hasPendingUploads()) {
                        CLog.i(TAG, "PendingUploads: 30 minutes");
                        this.wakeCondition.await(30, TimeUnit.MINUTES);
                    } else {
                        CLog.i(TAG, "PendingUploads: no work");
                        this.wakeCondition.await(24, TimeUnit.HOURS);
                    }
                } finally {
                    this.stateLock.unlock();
                }

                // Five-second pause between waking and syncing; an interrupt during this pause or
                // during the await ends the loop.
                Thread.sleep(5000);
                runSync();
            }
        } catch (InterruptedException e) {
            // we were asked to exit
        }

        CLog.i(TAG, "exiting network thread");
    }

    /**
     * Removes the two receivers registered in the constructor.
     */
    public final void unregisterReceivers() {
        context.unregisterReceiver(this.connectivityReceiver);
        context.unregisterReceiver(this.syncReceiver);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final synchronized void scheduleSyncJob() {
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling first removes any earlier schedule, so the new period and network type take
        // its place.
        jobScheduler.cancel(jobId);

        String serviceName = context.getPackageName() + ".TelematicsSyncService";
        // Uses a TelematicsSyncService class under the app's package name if one can be loaded,
        // and otherwise the fixed fallback class name.
        try {
            Class.forName(serviceName);
        } catch (ClassNotFoundException e) {
            serviceName = "com.talvario.drivewell.TelematicsSyncService";
        }

        boolean pendingUploads = hasPendingUploads();
        ComponentName component =
                new ComponentName(context, serviceName);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, component);

        CLog.i(TAG, "scheduleSyncJob: " +
                " pendingUploads=" + pendingUploads);

        if (pendingUploads) {
            // faster interval while a drive dataset is pending
            builder.setPeriodic(TimeUnit.MINUTES.toMillis(5));
        } else {
            // 4 hours
            builder.setPeriodic(TimeUnit.HOURS.toMillis(4));
        }
        // Wi-Fi-only uploads require an unmetered network; otherwise any connected network
        // satisfies the job.
        int requiredNetwork = (this.uploadPolicy.shouldUploadOnWifiOnly()) ?
                JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY;
        builder.setRequiredNetworkType(requiredNetwork);

        int code = jobScheduler.schedule(builder.build());
        // JobScheduler.schedule returns a positive value on success, so zero or less is logged as
        // a failure.
        if (code <= 0) {
            CLog.w(TAG, "scheduleSyncJob failed code=" + code);
        }
    }
}
