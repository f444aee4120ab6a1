/*
 * Binder that implements CmtBoundServiceIF by forwarding each call to the manager's driveMonitor,
 * whose methods here mirror ServiceThread's. Every method except selfAuthenticate checks
 * driveMonitor for null and returns a neutral value (false, 0, null, or nothing). A client that
 * binds before the thread exists therefore gets defaults instead of an exception. selfAuthenticate
 * does not call the thread; it starts a separate SelfAuthThread with the manager's context, config
 * and prefs.
 */
package com.talvario.drivewell.service;

import android.os.Binder;

import com.talvario.drivewell.api.CmtBoundServiceIF;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.PendingTripsState;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.ServiceState;
import com.talvario.drivewell.api.TagSummary;
import com.talvario.drivewell.api.TripSummary;

import java.util.List;

/**
 * Binder that exposes the service thread through {@link CmtBoundServiceIF}
 */
public final class ServiceBinder extends Binder implements CmtBoundServiceIF
    {
    /**
     * driveMonitor is read through this reference on every call rather than cached, so the binder
     * sees the thread as soon as the manager sets it.
     */
    final TelematicsManager service;

    /**
     * constructor
     *
     * @param theservice
     *            the outer service that contains this custom binder
     */
    public ServiceBinder(TelematicsManager theservice)
        {
        this.service = theservice;
        }

    /*
     * (non-Javadoc)
     *
     * @see com.talvario.drivewell.api.CmtBoundServiceIF#startDriveManually ()
     */
    @Override
    public final boolean startDriveManually()
        {
        // Ensure variables are initialized.
        if (this.service.driveMonitor == null)
            return false;

        // Returns false when the thread is already at HIGH. Otherwise the start is only broadcast
        // as a START_STOP_CHANGE, so the recording level has not changed yet when this returns.
        return this.service.driveMonitor.startDriveManually(DriveStartStopMethod.MANUAL);
        }

    /*
     * (non-Javadoc)
     *
     * @see com.talvario.drivewell.api.CmtBoundServiceIF#stopDriveManually ()
     */
    @Override
    public final boolean stopDriveManually()
        {
        // Ensure variables are initialized.
        if (this.service.driveMonitor == null)
            return false;

        // Mirrors startDriveManually: false when already LOW, otherwise a LOW change is broadcast
        // and handled later.
        return this.service.driveMonitor.stopDriveManually(DriveStartStopMethod.MANUAL);
        }

    /*
     * (non-Javadoc)
     *
     * @see com.talvario.drivewell.api.CmtBoundServiceIF#forceConfigRefresh()
     */
    @Override
    public final boolean forceConfigRefresh()
        {
        // Ensure variables are initialized.
        if (this.service.driveMonitor == null)
            return false;

        // True only means the settings store existed and was marked dirty; no reload happens
        // inside this call.
        return this.service.driveMonitor.forceConfigRefresh();
        }

    /*
     * (non-Javadoc)
     *
     * @see com.talvario.drivewell.api.CmtBoundServiceIF#selfAuthenticate()
     */
    @Override
    public final void selfAuthenticate()
        {
        // Needs both the thread and a context. Each call creates and starts a new SelfAuthThread,
        // so repeated calls run several at once.
        if (this.service.driveMonitor == null || this.service.context == null)
            return;
        final SelfAuthThread thread = new SelfAuthThread(this.service.context, this.service.config,
                                                         this.service.prefs);
        thread.start();
        }

    /**
     * See {@link ServiceThread#deleteDrives}
     *
     * @param tripIDs
     *            ids of the drives to delete
     */
    @Override
    public final int deleteDrives(List<String> tripIDs)
        {
        // Returns 0 both when the thread is missing and when nothing was deleted, so a caller
        // cannot tell these apart.
        if (this.service.driveMonitor == null)
            return 0;

        return this.service.driveMonitor.deleteDrives(tripIDs);
        }

    /**
     * See {@link ServiceThread#getPendingDrivesState()}
     *
     * @return pending drives state
     */
    @Override
    public final PendingTripsState getPendingDrivesState()
        {
        // Null when there is no thread, and also when the thread has not yet built its trip
        // manager.
        if (this.service.driveMonitor == null)
            return null;

        return this.service.driveMonitor.getPendingDrivesState();
        }

    /*
     * (non-Javadoc)
     *
     * @see com.talvario.drivewell.api.CmtBoundServiceIF#getRecordingLevel()
     */
    @Override
    public final RecordingLevel getRecordingLevel()
        {
        if (this.service.driveMonitor == null)
            return null;
        return this.service.driveMonitor.getRecordingLevel();
        }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.talvario.drivewell.api.CmtBoundServiceIF#getPendingDriveSummaries
     * ()
     */
    @Override
    public final List<TripSummary> getPendingDriveSummaries(long startTime)
        {
        if (this.service.driveMonitor == null)
            return null;
        // startTime is passed unchanged to the trip manager's getTripSummaries.
        return this.service.driveMonitor.getPendingDriveSummaries(startTime);
        }

    /*
     * (non-Javadoc)
     *
     * @see com.talvario.drivewell.api.CmtBoundServiceIF#isReady()
     */
    @Override
    public final boolean isReady()
        {
        // Reports the thread's isReady flag, which the ServiceHandler sets when it broadcasts
        // SERVICE_READY.
        if (this.service.driveMonitor == null)
            return false;
        return this.service.driveMonitor.isReady();
        }

    /*
     * (non-Javadoc)
     *
     * @see com.talvario.drivewell.api.CmtBoundServiceIF#getTagSummaryList ()
     */
    @Override
    public final List<TagSummary> getTagSummaryList()
        {
        if (this.service.driveMonitor == null)
            return null;
        // Null when there is no thread, or when no tag detector is active; only the TAG and OFF
        // detector types create one.
        return this.service.driveMonitor.getTagSummaryList();
        }

    @Override
    public final String getConnectedTagMacAddress()
        {
        if (this.service.driveMonitor == null)
            return null;
        return this.service.driveMonitor.getConnectedTagMacAddress();
        }

    /*
     * (non-Javadoc)
     *
     * @see com.talvario.drivewell.api.CmtBoundServiceIF#setStandbyMinutes()
     */
    @Override
    public final void setStandbyMinutes(int duration)
        {
        if (this.service.driveMonitor == null)
            return;
        // The duration is in minutes; zero or less ends any active standby instead of starting
        // one.
        this.service.driveMonitor.setStandbyMinutes(duration);
        }

    /*
     * (non-Javadoc)
     *
     * @see com.talvario.drivewell.api.CmtBoundServiceIF#getStandbyEndTime()
     */
    @Override
    public final long getStandbyEndTime()
        {
        if (this.service.driveMonitor == null)
            return 0;
        // 0 means no standby. The thread's version also clears an expired standby as a side effect
        // of this read.
        return this.service.driveMonitor.getStandbyEndTime();
        }

    /*
     * (non-Javadoc)
     *
     * @see com.talvario.drivewell.api.CmtBoundServiceIF#isBatteryOkToRecordDrive ()
     */
    @Override
    public final boolean isBatteryOkToRecordDrive()
        {
        if (this.service.driveMonitor == null)
            return false;
        // Without a thread this returns false, while the thread itself answers true when its
        // battery monitor is missing.
        return this.service.driveMonitor.isBatteryOkToRecordDrive();
        }

    @Override
    public final ServiceState getServiceState()
        {
        if (this.service.driveMonitor == null)
            return null;
        // Null here when there is no thread, and also from the thread until its first
        // updateServiceState call.
        return this.service.driveMonitor.getServiceState();
        }
    }
