package com.talvario.drivewell.api;

import android.content.Context;

import java.util.Set;

/**
 * Application and service configuration settings.
 */
public interface Configuration {

    /**
     * Instruct the configuration keeper to reload the configuration.
     *
     * @param context the current context
     */
    public void reinitialize(Context context);


    /**
     * Lets the application adjust service settings before use.
     */
    public void customizeService(ServiceConfiguration serviceConfiguration);

    public int getVersionCode();

    public boolean isReleaseMode();

    public String getVersion();

    public String getProdVersionOrDev();

    public boolean deviceSupportsBTLE();

    /**
     * UUIDs and tag identifiers are returned as raw bytes; service and SVR variants come in pairs.
     */
    public byte[] getServiceUUIDByte();


    public byte[] getSvrUUIDByte();

    public byte[] getTagByte();

    public byte[] getSVRTagByte();

    public int getTagCode();

    public int getSVRTagCode();

    public String getTagManData();

    public String getSVRTagManData();

    public String getBackendSystem();

    public boolean isDriveDetectionActive();

    public void setDriveDetectionActive(boolean driveDetectionActive);

    /**
     * Controls whether the service runs in the foreground with its notification.
     */
    public void setServiceForeground(boolean serviceForeground);

    public boolean isServiceForeground();

    public boolean isPanicButtonEnabled();

    public void setPanicButtonEnabled(boolean panicButtonEnabled);

    public String getAppServerUrl();

    public Set<String> getValidCountries();

    public String getApiKey();

    public boolean hasApiKey();

    public boolean isManualRecordEnabled();

    /**
     * Gets user id.
     *
     * @return the user id
     */
    public String getUserID();

    /**
     * Sets user id.
     *
     * @param userID the user id
     */
    public void setUserID(String userID);

    public boolean isAuthenticated();

    public boolean isStandalone();

    /**
     * Get detector type that is currently active.
     *
     * @return the active drive detector
     */
    public DriveDetectorType getActiveDriveDetector();

    /**
     * Returns whether the detector selection was accepted.
     */
    public boolean setActiveDriveDetector(DriveDetectorType selectedType);

    public boolean isUploadOnWifiOnly();

    /**
     * Stores the user's preference to upload only over Wi-Fi.
     */
    public void setUploadOnWifiOnly(boolean uploadOnWifiOnlyPref);

    public boolean isRawRecordModeEnabled();

    public boolean canShowToasts();

    public String getDeviceID();
}
