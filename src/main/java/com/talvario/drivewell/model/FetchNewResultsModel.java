/*
 * Acts as a lightweight model host that gives a RemoteTaskScheduler and a TripManager shared
 * configuration, preferences and context, and relays their outcomes over the event bus. The
 * constructor builds both helpers with this host. resume subscribes the host and both helpers to
 * the bus, and pause removes those same three registrations. Failed trip-list responses, and AWS
 * token results that failed or carry no access key, become a TripListChange.REMOTE event;
 * successes are only logged. Getters for components this host does not hold return null, so code
 * reaching through it must cope with null.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppServerErrorCode;
import com.talvario.drivewell.model.types.AppServerErrorCodeDeserializer;
import com.talvario.drivewell.model.types.AwsTokens;
import com.talvario.drivewell.model.types.ModelConfiguration;
import com.talvario.drivewell.model.types.TripListChange;
import com.talvario.drivewell.model.types.TripListResponse;
import com.talvario.drivewell.model.util.StringUtils2;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.DriveWellConfiguration;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.TimeZone;

/**
 * Used to fetch new results from the server.
 */
public final class FetchNewResultsModel implements ModelHost {

    final Context context;
    final Configuration configuration;
    final SharedPreferences preferences;
    /**
     * Receives this host at construction, follows the host's resume and pause registration, and is
     * exposed through getRemoteTaskScheduler.
     */
    final RemoteTaskScheduler driveListModel;
    /**
     * Exposed through getStorage; its bus registration follows the same resume and pause calls.
     */
    final TripManager awsTokensModel;

    public FetchNewResultsModel(Context context) {
        this.context = context;
        configuration = new DriveWellConfiguration(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Created after configuration and preferences are assigned, so any getter the helpers call
        // on this host while constructing already returns them.
        driveListModel = new RemoteTaskScheduler(this);
        awsTokensModel = new TripManager(this);
    }

    @Override
    public final void restore(Bundle bundle) {
        // Logs a truncated user ID; nothing is read from the bundle.
        CLog.i("FetchNewResultsModel", "userID=" + StringUtils2.truncate(configuration.getUserID()));
    }

    @Override
    public final void start() {
    }

    @Override
    public final void stop() {
    }

    @Override
    public final void resume() {
        // Each registration made here has a matching unregister in pause.
        BusProvider.getBus().register(this);
        driveListModel.register();
        awsTokensModel.register();
    }

    @Override
    public final void pause() {
        BusProvider.getBus().unregister(this);
        driveListModel.unregister();
        awsTokensModel.unregister();
    }

    @Override
    public final void setState(int state) {
    }

    /**
     * Called when there is a response about the available trip list.
     * @param data response
     */
    @Subscribe
    public final void onDriveListResponse(TripListResponse data) {
        CLog.i("FetchNewResultsModel", "onDriveListResponse success=" + data.isSuccess);

        // A failed response is reported as a remote trip-list change; a successful one is only
        // logged.
        if (!data.isSuccess) {
            BusProvider.getBus().post(TripListChange.REMOTE);
        }
    }

    /**
     * Called when there are temporary credentials to upload to AWS.
     * @param data AWS tokens
     */
    @Subscribe
    public final void onAwsTokens(AwsTokens data) {
        CLog.i("FetchNewResultsModel", "onAwsTokens success=" + data.isSuccess);
        // A successful result without an access key is treated the same as a failure.
        if (!data.isSuccess || data.accessKey == null) {
            BusProvider.getBus().post(TripListChange.REMOTE);
        }
    }

    @Override
    public final void save(Bundle bundle) {
    }

    @Override
    public final void destroy() {
    }

    @Override
    public final Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public final SharedPreferences getPreferences() {
        return preferences;
    }

    @Override
    public final Context getContext() {
        return context;
    }

    /**
     * Event store, task store, settings, network state, marketing, session, device state and messages do not
     * exist in this host; each getter returns null.
     */
    @Override
    public final DwServiceManager getEventStore() {
        return null;
    }

    @Override
    public final AccountManager getTaskStore() {
        return null;
    }

    @Override
    public final TripManager getStorage() {
        // Unlike the null getters, storage resolves to the TripManager created in the constructor.
        return awsTokensModel;
    }

    @Override
    public final FriendManager getSettings() {
        return null;
    }

    @Override
    public final UploadManager getNetworkState() {
        return null;
    }

    @Override
    public final MarketingManager getMarketingManager() {
        return null;
    }

    @Override
    public final RemoteTaskScheduler getRemoteTaskScheduler() {
        return driveListModel;
    }

    @Override
    public final EmailSupportManager getSessionState() {
        return null;
    }

    @Override
    public final VehicleTagsManager getDeviceState() {
        return null;
    }

    @Override
    public final SocialMessagesManager getMessageManager() {
        return null;
    }

    @Override
    public final ModelConfiguration getModelConfiguration() {
        return null;
    }

    @Override
    public final long getTime() {
        return System.currentTimeMillis();
    }

    @Override
    public final boolean isReady() {
        // Ready once a user ID is configured; an unset ID keeps this false.
        return configuration.getUserID() != null;
    }

    @Override
    public final boolean isActive() {
        // Returns true exactly when the configured drive detector is OFF.
        return configuration.getActiveDriveDetector() == DriveDetectorType.OFF;
    }

    @Override
    public final boolean isConnected() {
        ConnectivityManager connectivityMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connectivityMgr.getActiveNetworkInfo();
        // No active network (null info) counts as disconnected, as does a network that exists but
        // is not connected.
        return (mNetworkInfo != null && mNetworkInfo.isConnected());
    }

    @Override
    public final Gson getGson() {
        // Builds a new Gson on every call rather than reusing one.
        GsonBuilder gb = new GsonBuilder();
        gb.registerTypeAdapter(Date.class, new DateDeserializer());
        // Date and TimeZone each get one adapter for reading and one for writing.
        gb.registerTypeAdapter(Date.class, new DateSerializer());
        gb.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        gb.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        gb.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());

        // Maps camelCase field names to lower-case underscore JSON keys, e.g. accessKey is read
        // from and written as access_key.
        return gb.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    }
}
