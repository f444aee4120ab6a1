package com.talvario.drivewell.api;

import java.util.List;

/**
 * Calls exposed by the bound telematics service to its clients.
 */
public interface CmtBoundServiceIF {
    
	/** returns a List<TripSummary> of pending drives */
	public List<TripSummary> getPendingDriveSummaries(long minTimeMs);

	/** returns a PendingTripsState instance */
	public PendingTripsState getPendingDrivesState();

	/** return the mac address of the tag that is currently connected */
    public String getConnectedTagMacAddress();

    /** deletes the given drives */
	public int deleteDrives(List<String> driveIds);

    /** returns whether there is enough battery to record a drive */
    public boolean isBatteryOkToRecordDrive();

    /** Gets tag summary list.
     * @return the tag summary list
     */
    List<TagSummary> getTagSummaryList();

    /**
     * Start a drive manually
     */
    boolean startDriveManually();

    /**
     * Stop a drive manually
     */
    boolean stopDriveManually();

    void selfAuthenticate();

    public boolean isReady();

    public RecordingLevel getRecordingLevel();

    /**
     * Pauses recording for the given number of minutes.
     */
    public void setStandbyMinutes(int standbyMinutes);

    public long getStandbyEndTime();

    public ServiceState getServiceState();

    public boolean forceConfigRefresh();
}
