/*
 * Declares what the model layer needs from its host. That covers lifecycle calls, the Android
 * context and preferences, configuration, a clock, readiness and connectivity flags, and a shared
 * Gson. It also gives access to each manager and to the remote task scheduler. The default methods
 * are aliases that delegate to an abstract getter, so an implementation supplies only the abstract
 * methods. MarketingManager and RemoteTaskScheduler rely on it for time, readiness, preferences
 * and scheduling.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.model.types.ModelConfiguration;
import com.google.gson.Gson;

public interface ModelHost
{

    void save(Bundle bundle);
    void restore(Bundle bundle);
    void setState(int state);
    void destroy();
    void resume();
    void pause();

    Context getContext();
    Configuration getConfiguration();
    SharedPreferences getPreferences();

    /**
     * RemoteTaskScheduler uses this clock for lastRunTime and its 20000 spacing check, so its unit
     * sets how long that spacing is.
     */
    long getTime();

    /**
     * Gates the target view fetch in MarketingManager.register; isUserAuthenticated below forwards
     * to it.
     */
    boolean isReady();
    boolean isActive();


    /**
     * isOnline below forwards to this.
     */
    boolean isConnected();

    ModelConfiguration getModelConfiguration();

    Gson getGson();
    MarketingManager getMarketingManager();

    TripManager getStorage();
    AccountManager getTaskStore();
    DwServiceManager getEventStore();
    RemoteTaskScheduler getRemoteTaskScheduler();

    FriendManager getSettings();

    VehicleTagsManager getDeviceState();
    EmailSupportManager getSessionState();

    UploadManager getNetworkState();

    SocialMessagesManager getMessageManager();

    /*
     * The names the screens use for the managers above; each returns the same instance.
     */
    default AccountManager getUserManager() { return getTaskStore(); }
    /**
     * Each alias only forwards to its abstract getter. Overriding that getter changes all of its
     * aliases, while overriding one alias leaves the others unchanged.
     */
    default AccountManager getAccountManager() { return getTaskStore(); }
    default AccountManager getAuthManager() { return getTaskStore(); }
    default AccountManager getProfileManager() { return getTaskStore(); }
    default AccountManager getProfileService() { return getTaskStore(); }
    default AccountManager getDeviceSettings() { return getTaskStore(); }
    default AccountManager getUserConfig() { return getTaskStore(); }
    default FriendManager getFriendsManager() { return getSettings(); }
    default FriendManager getLeaderboardManager() { return getSettings(); }
    default TripManager getTripManager() { return getStorage(); }
    default TripManager getTransportModeManager() { return getStorage(); }
    default VehicleTagsManager getVehicleManager() { return getDeviceState(); }
    default VehicleTagsManager getTagManager() { return getDeviceState(); }
    default DwServiceManager getTelematicsManager() { return getEventStore(); }
    default DwServiceManager getSuspendSettings() { return getEventStore(); }
    default UploadManager getNotificationSettings() { return getNetworkState(); }
    default UploadManager getUserSettings() { return getNetworkState(); }
    default MarketingManager getStrings() { return getMarketingManager(); }
    default MarketingManager getServerStrings() { return getMarketingManager(); }
    default MarketingManager getTextProvider() { return getMarketingManager(); }
    default MarketingManager getDialogStrings() { return getMarketingManager(); }
    default MarketingManager getContentManager() { return getMarketingManager(); }
    default MarketingManager getTargetViews() { return getMarketingManager(); }
    default Configuration getAppSettings() { return getConfiguration(); }
    default Configuration getDriveSettings() { return getConfiguration(); }
    default Configuration getDriveDetectorSettings() { return getConfiguration(); }
    default Configuration getDriveDetectorConfig() { return getConfiguration(); }
    default ModelConfiguration getModelSettings() { return getModelConfiguration(); }
    default ModelConfiguration getAppConfig() { return getModelConfiguration(); }
    default boolean isOnline() { return isConnected(); }
    default boolean isUserAuthenticated() { return isReady(); }

    void start();
    void stop();


}
