package com.talvario.drivewell.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.model.types.ModelConfiguration;
import com.google.gson.Gson;

/**
 * Host the model components share for context, preferences, clock, Gson and the other managers.
 * getTime drives the refresh and throttle windows.
 */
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

    long getTime();

    boolean isReady();
    boolean isActive();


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



    void start();
    void stop();


}
