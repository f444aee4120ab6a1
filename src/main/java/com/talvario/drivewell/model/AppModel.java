/*
 * Central model host for the app. The constructor builds the configuration, the preferences and
 * each manager, and passes itself to the managers so they can reach one another through the
 * ModelHost getters. The lifecycle calls drive the rest: resume registers this object on the bus,
 * registers each manager and starts a heartbeat thread. Pause undoes the same steps and drops the
 * heartbeat handler so the loop ends. Start and stop flip the foreground flag that the heartbeat
 * reads, and a DEREGISTERED auth event wipes the preferences and rebuilds the configuration.
 */
package com.talvario.drivewell.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AppServerErrorCode;
import com.talvario.drivewell.model.types.AppServerErrorCodeDeserializer;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.ModelConfiguration;
import com.talvario.drivewell.model.util.StringUtils2;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.DriveWellConfiguration;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public final class AppModel implements ModelHost {
    /**
     * Public and static, so one instance is shared across all AppModel instances.
     */
    public static final Random random = new Random();
    final Context context;

    final ModelConfiguration modelConfiguration;
    final Configuration configuration;
    final ServiceConfiguration serviceConfiguration;
    final SharedPreferences preferences;
    final NetworkMonitor networkMonitor;
    final RemoteTaskScheduler syncManager;
    final AccountManager apiClient;
    final UploadManager uploadManager;
    final FriendManager sensorManager;
    final TripManager sessionManager;
    final VehicleTagsManager eventManager;
    final DwServiceManager driveManager;
    final EmailSupportManager tokenManager;
    final MarketingManager profileManager;
    final SocialMessagesManager locationManager;
    /**
     * Tracks bus registration so that resume and pause register and unregister this object at most
     * once each.
     */
    boolean registered = false;
    /**
     * Stays null until the first resume and is replaced by a new thread on every resume; pause and
     * destroy check it for null.
     */
    HeartbeatThread heartbeatThread = null;
    /**
     * Set by start and cleared by stop; each heartbeat tick does its work only while this is true.
     */
    boolean foreground = false;

    /**
     * Order matters here: the service configuration is applied to the configuration first. The
     * vehicle tags manager is taken from the trip manager, so the trip manager must exist before
     * it. The drive service manager in turn needs that tags manager.
     */
    public AppModel(Context context, ModelConfiguration modelConfiguration,
            ServiceConfiguration serviceConfiguration) {
        logCall("ctor");
        this.modelConfiguration = modelConfiguration;
        this.context = context;
        configuration = new DriveWellConfiguration(context);
        configuration.customizeService(serviceConfiguration);
        this.serviceConfiguration = serviceConfiguration;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        syncManager = new RemoteTaskScheduler(this);
        apiClient = new AccountManager(this);
        sessionManager = new TripManager(this);
        eventManager = sessionManager.getVehicles();
        driveManager = new DwServiceManager(this, eventManager);
        sensorManager = new FriendManager(this);
        locationManager = new SocialMessagesManager(this);
        uploadManager = new UploadManager(this);
        tokenManager = new EmailSupportManager(this);
        profileManager = new MarketingManager(this);
        networkMonitor = new NetworkMonitor(this);
    }

    // reads the calling thread's id and name; the values are not used
    private void logCall(String s) {
        Thread t = Thread.currentThread();
        long id = t.getId();
        String name = t.getName();
    }

    @Override
    public final void save(Bundle outState) {
    }

    @Override
    public final void restore(Bundle savedInstanceState) {
        logCall("onCreate");
        driveManager.onSetup();
        Locale locale = Locale.getDefault();
        // The user ID is logged only in truncated form, together with the default locale.
        CLog.i("AppModel", "userID=" + StringUtils2.truncate(configuration.getUserID()) +
                " locale=" + locale.toString());
    }

    @Override
    public final void start() {
        foreground = true;
        driveManager.onForeground();
        profileManager.forceMaterialsLoad();
        sessionManager.refreshLocale();
    }

    @Override
    public final void stop() {
        // The heartbeat keeps ticking after this, but it skips its work while the flag is false.
        foreground = false;
        driveManager.onBackground();
    }

    @Override
    public final void resume() {
        // The flag keeps bus registration paired with the unregister in pause, even if resume is
        // called twice.
        if (!registered) {
            BusProvider.getBus().register(this);
            registered = true;
        }

        // Every manager registers on each resume, and pause unregisters the same set in a
        // different order.
        syncManager.register();
        driveManager.register();
        uploadManager.register();
        apiClient.register();
        sensorManager.register();
        locationManager.register();
        eventManager.register();
        sessionManager.register();
        tokenManager.register();
        profileManager.register();
        networkMonitor.register();
        // A fresh thread is created on each resume because a Java thread that has ended cannot be
        // started again.
        heartbeatThread = new HeartbeatThread(this);
        heartbeatThread.start();
    }

    @Override
    public final void pause() {
        if (registered) {
            BusProvider.getBus().unregister(this);
            registered = false;
        }

        networkMonitor.unregister();
        syncManager.unregister();
        driveManager.unregister();
        apiClient.unregister();
        sensorManager.unregister();
        locationManager.unregister();
        eventManager.unregister();
        sessionManager.unregister();
        uploadManager.unregister();
        tokenManager.unregister();
        profileManager.unregister();

        // quit stops the looper, so any heartbeat still queued on it is discarded.
        if (heartbeatThread != null) heartbeatThread.quit();
        // Clearing the handler makes a tick that is already running see null and not reschedule
        // itself.
        synchronized (this) {
            if (heartbeatHandler != null) {
                heartbeatHandler = null;
            }
        }
    }

    @Override
    public final void setState(int value) {

    }

    public final boolean isForeground() {
        return foreground;
    }

    @Override
    public final void destroy() {
        // heartbeatThread is still null if destroy runs before any resume.
        if (heartbeatThread != null) heartbeatThread.interrupt();
    }

    @Override
    public final DwServiceManager getEventStore() {
        return driveManager;
    }

    @Override
    public final AccountManager getTaskStore() {
        return apiClient;
    }

    @Override
    public final TripManager getStorage() {
        return sessionManager;
    }

    @Override
    public final FriendManager getSettings() {
        return sensorManager;
    }

    @Override
    public final SharedPreferences getPreferences() {
        return preferences;
    }

    @Override
    public final Context getContext() {
        return context;
    }

    @Override
    public final UploadManager getNetworkState() {
        return uploadManager;
    }

    @Override
    public final MarketingManager getMarketingManager() {
        return profileManager;
    }

    @Override
    public final RemoteTaskScheduler getRemoteTaskScheduler() {
        return syncManager;
    }

    @Override
    public final EmailSupportManager getSessionState() {
        return tokenManager;
    }

    @Override
    public final VehicleTagsManager getDeviceState() {
        return eventManager;
    }

    @Override
    public final SocialMessagesManager getMessageManager() {
        return locationManager;
    }

    @Override
    public final Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public final ModelConfiguration getModelConfiguration() {
        return modelConfiguration;
    }

    @Override
    public final boolean isReady() {
        // True only once the configuration holds a user ID.
        return configuration.getUserID() != null;
    }

    @Override
    public final boolean isActive() {
        return configuration.getActiveDriveDetector() == DriveDetectorType.OFF;
    }

    @Override
    public final boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, and that case yields
        // false.
        return (networkInfo != null) && networkInfo.isConnected();
    }

    @Override
    public final long getTime() {
        // Wall-clock milliseconds since the epoch, so the value moves if the device time is
        // changed.
        long time = System.currentTimeMillis();
        return time;
    }

    @Override
    public final Gson getGson() {
        // Builds a new Gson on every call, with custom adapters for dates, time zones and server
        // error codes.
        GsonBuilder builder = new GsonBuilder();
        // The serializer and the deserializer for a type are registered separately, and Gson uses
        // one for writing and the other for reading.
        builder.registerTypeAdapter(Date.class, new DateDeserializer());
        builder.registerTypeAdapter(Date.class, new DateSerializer());
        builder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        builder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        builder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
        // Maps Java field names to JSON keys, so isSuccess becomes is_success and email stays
        // email.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = builder.create();
        return gson;
    }

    /**
     * Set on the heartbeat thread once its looper is ready and cleared by pause; null means no
     * further tick should be scheduled.
     */
    Handler heartbeatHandler;
    /**
     * One shared task instance, so removeCallbacks in the runnable can find and replace the
     * pending post.
     */
    Runnable heartbeatTask = new HeartbeatRunnable(this);

    /**
     * The bus delivers auth changes here only while this object is registered, that is, between
     * resume and pause.
     */
    @com.squareup.otto.Subscribe
    public final void onAuthStateChange(AuthStateChange authStateChange) {
        // Only deregistration is acted on; every other state falls through to the default case.
        switch (authStateChange) {
            case DEREGISTERED: {
                Context context = getContext();
                // The action string is qualified by IntentResolver against the context before it
                // is broadcast.
                Intent intent = new Intent(IntentResolver.qualifyAction(context, "action.SERVICE_DEREGISTER"));
                context.sendBroadcast(intent);
                CLog.i("AppModel", "service cleared");
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                // commit writes synchronously, so the preferences are already empty when the
                // configuration is reinitialized below.
                editor.commit();
                CLog.i("AppModel", "shared preferences cleared");
                configuration.reinitialize(getContext());
                // Reapplies the same service configuration that the constructor applied.
                configuration.customizeService(serviceConfiguration);
                profileManager.localSaveAfterDeregister();
                CLog.i("AppModel", "config reinitialized");
                break;
            }
            default:
                break;
        }
    }
}
