/*
 * Keeps the app's view of the background telematics service. register starts the service if it is
 * not running and binds to it, then BoundServiceConnection and ServiceActionReceiver feed
 * readiness, recording level, tag, battery and trip-list changes back into this manager. Ready
 * state, recording level and tag MAC are cached in fields and announced on the shared bus and to
 * the optional listener only when they change. The manual drive calls check readiness first
 * through checkReady, and the standby and tag requests run their service queries on new threads.
 * unregister removes the receiver and unbinds.
 */
package com.talvario.drivewell.model;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;

import com.talvario.drivewell.api.CmtBoundServiceIF;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.BatteryState;
import com.talvario.drivewell.model.types.ServiceReadyState;
import com.talvario.drivewell.model.types.StandbyEndDate;
import com.talvario.drivewell.model.types.TagStateChange;
import com.talvario.drivewell.model.types.TelematicsServiceException;
import com.talvario.drivewell.model.types.TelematicsServiceListener;
import com.talvario.drivewell.model.types.TripListChange;
import com.talvario.drivewell.service.CLog;

import java.util.List;

public final class DwServiceManager extends PreferenceCache {
    /**
     * Set true only by BoundServiceConnection on connect and back to false on unbind; bindService2
     * and unbindFromService both test it.
     */
    boolean bound = false;
    VehicleTagsManager callbacks;
    final TelematicsServiceListener listener;
    /**
     * Null before connection and after disconnect; checkReady, syncState, updateBatteryState and
     * the runnables test it before use.
     */
    CmtBoundServiceIF service;
    /**
     * Written only through setReady, which announces each transition once.
     */
    boolean ready = false;
    BroadcastReceiver receiver = null;
    /**
     * Guards unregisterServiceReceiver, since Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered.
     */
    boolean receiverRegistered = false;
    /**
     * Null means no tag is connected; isTagConnected and setConnectedTagMac rely on that.
     */
    String connectedTagMac = null;
    /**
     * Non-null once a bind has been requested, which makes repeat bindService2 calls do nothing.
     */
    ServiceConnection serviceConnection = null;
    /**
     * refreshTripList runs each batch of pending summaries through it before storing them.
     */
    final TripSummaryCache driveSummaryFilter = new TripSummaryCache(this);
    /**
     * Null until the first report, so a first non-null level is always posted.
     */
    RecordingLevel recordingLevel;

    DwServiceManager(ModelHost environment, VehicleTagsManager callbacks_protected) {
        super(environment);
        this.callbacks = callbacks_protected;
        // May be null; every notification below checks it first.
        this.listener = environment.getModelConfiguration().getListener();
    }

    final void onSetup() {
    }

    /**
     * Starts the service before binding; the connection itself arrives later, asynchronously, in
     * BoundServiceConnection.onServiceConnected.
     */
    @Override
    final void register() {
        super.register();
        this.ensureServiceRunning();
        this.bindService2();
    }

    /**
     * Removes the receiver and then unbinds; each step does nothing if it was already undone.
     */
    @Override
    final void unregister() {
        super.unregister();
        this.unregisterServiceReceiver();
        this.unbindFromService();
    }

    /**
     * Uses a broadcast rather than the binder, so it does not depend on the service being bound.
     */
    public final void onForeground() {
        this.sendForegroundBroadcast(true);
    }

    public final void onBackground() {
        this.sendForegroundBroadcast(false);
    }

    /**
     * Does nothing until the service is bound and ready; then it pulls new trips and the connected
     * tag, and asks for the standby end time only when a stored duration is greater than 0.
     */
    protected final void syncState() {
        if(this.service != null && this.ready) {
            this.refreshTripList();
            this.setConnectedTagMac(this.service.getConnectedTagMacAddress());
            int minutesToStandby = this.getStandbyDurationMinutes();
            if(minutesToStandby > 0) {
                this.updateStandbyEndDate();
            }
        }

    }

    /**
     * Passes the latest end time from storage to the service, filters the result, and only when at
     * least one summary remains stores them and posts LOCAL on the bus and to the listener; a null
     * or empty filtered list changes nothing.
     */
    final void refreshTripList() {
        long lastTimestamp = this.environment.getStorage().getLatestMMEndTime();
        List<TripSummary> summaries = service.getPendingDriveSummaries(lastTimestamp);
        List<TripSummary> filtered = this.driveSummaryFilter.filterChanged(summaries, lastTimestamp);
        if(filtered != null && filtered.size() > 0) {
            this.environment.getStorage().recordDrives(filtered, "DwServiceManager");
            BusProvider.getBus().post(TripListChange.LOCAL);
            if(this.listener != null) {
                this.listener.onTripListChanged(filtered);
            }
        }

    }

    /**
     * Acts only on a real change. On becoming ready it first reads the recording level and battery
     * state from the service, so those events are posted before READY; becoming not ready never
     * touches the service, which may already be null.
     */
    void setReady(boolean state) {
        if(this.ready != state) {
            this.ready = state;
            ServiceReadyState ready = this.ready?ServiceReadyState.READY:ServiceReadyState.NOT_READY;
            if(this.ready) {
                RecordingLevel level = this.service.getRecordingLevel();
                this.setRecordingLevel(level);
                this.updateBatteryState();
            }

            BusProvider.getBus().post(ready);
            if(this.listener != null) {
                this.listener.onReady(ready);
            }
        }

    }

    /**
     * Compares by reference with !=, and posts and notifies only when that differs.
     */
    final void setRecordingLevel(RecordingLevel recordingLevel) {
        if(recordingLevel != this.recordingLevel) {
            this.recordingLevel = recordingLevel;
            BusProvider.getBus().post(this.recordingLevel);
            if(this.listener != null) {
                this.listener.onRecordingLevelChanged(this.recordingLevel);
            }
        }

    }

    public final String getConnectedTagMac() {
        return this.connectedTagMac;
    }

    /**
     * Fires only when the value really changes, with null meaning disconnected: null to null or
     * "A" to "A" is ignored, "A" to null posts DISCONNECTED, and null to "A" or "A" to "B" posts
     * CONNECTED.
     */
    final void setConnectedTagMac(String mac) {
        if((this.connectedTagMac != null || mac != null) && (mac == null || !mac.equals(this.connectedTagMac))) {
            this.connectedTagMac = mac;
            TagStateChange state = this.connectedTagMac != null?TagStateChange.CONNECTED:TagStateChange.DISCONNECTED;
            BusProvider.getBus().post(state);
            if(this.listener != null) {
                this.listener.onTagStateChange(state);
            }
        }

    }

    /**
     * Guard for the manual drive calls, throwing instead of reaching a missing or not yet ready
     * service.
     */
    private void checkReady() throws TelematicsServiceException {
        if(this.service == null || !this.ready) {
            throw new TelematicsServiceException("Service not ready");
        }
    }

    public final boolean stopDriveManually() throws TelematicsServiceException {
        this.checkReady();
        return this.service.stopDriveManually();
    }

    public final boolean startDriveManually() throws TelematicsServiceException {
        this.checkReady();
        return this.service.startDriveManually();
    }

    public final RecordingLevel getRecordingLevel() {
        return this.recordingLevel;
    }

    public final boolean isTagConnected() {
        return this.connectedTagMac != null;
    }

    /**
     * Zero, the default, means no standby duration is stored, which syncState treats as no
     * standby.
     */
    public final int getStandbyDurationMinutes() {
        return this.environment.getPreferences().getInt("com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", 0);
    }

    /**
     * Forwards to the service first; zero removes the stored key rather than saving 0, which reads
     * back the same through the default.
     */
    public final void setStandbyMinutes(int minutes) {
        this.service.setStandbyMinutes(minutes);
        if(minutes == 0) {
            this.removeKey("com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", "DwServiceManager");
        } else {
            this.storeInt("com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", minutes, "DwServiceManager");
        }
    }

    /**
     * StandbyCheckRunnable itself skips the work unless the service is bound and ready.
     */
    public final void refreshStandby() {
        StandbyCheckRunnable runnable = new StandbyCheckRunnable(this);
        (new Thread(runnable)).start();
    }

    /**
     * An end time of 0 clears the stored duration, so later syncState calls stop asking; the end
     * time, 0 included, is posted either way.
     */
    final void updateStandbyEndDate() {
        long standbyEndTime = this.service.getStandbyEndTime();
        if(standbyEndTime == 0L) {
            this.removeKey("com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", "DwServiceManager");
        }

        BusProvider.getBus().post(new StandbyEndDate(standbyEndTime));
    }

    /**
     * Maps the service's battery check to OK or LOW and posts it every time, changed or not; does
     * nothing when not bound.
     */
    public final void updateBatteryState() {
        if(this.service != null) {
            BatteryState batteryState = this.service.isBatteryOkToRecordDrive()?BatteryState.OK:BatteryState.LOW;
            BusProvider.getBus().post(batteryState);
            if(this.listener != null) {
                this.listener.onBatteryStateChange(batteryState);
            }
        }

    }

    /**
     * The runnable posts TagSummaries even when the service is not ready, then with a null list.
     */
    public final void requestTagSummaries() {
        TagSummariesRunnable runnable = new TagSummariesRunnable(this);
        (new Thread(runnable)).start();
    }

    public final void requestUpdate() {
        VehicleTagsRefresh runnable = new VehicleTagsRefresh(this);
        (new Thread(runnable)).start();
    }

    /**
     * Creates the connection once; while one exists, repeat calls do nothing. A false result from
     * bindService is logged.
     */
    private void bindService2() {
        if(this.serviceConnection == null) {
            this.serviceConnection = new BoundServiceConnection(this);
            if(!this.bound) {
                Intent intent = new Intent(this.environment.getContext(), this.getServiceClass());
                boolean bind = this.environment.getContext().bindService(intent, this.serviceConnection, 1);
                if(!bind) {
                    CLog.e("DwServiceManager", "bind failed");
                }
            }
        }
    }

    /**
     * Acts only after a successful connection; clearing both fields lets a later register bind
     * again.
     */
    private void unbindFromService() {
        if(this.bound && this.serviceConnection != null) {
            this.environment.getContext().unbindService(this.serviceConnection);
            this.serviceConnection = null;
            this.bound = false;
        }

    }

    /**
     * ServiceActionReceiver compares incoming actions against this same call, so the filter and
     * the receiver must resolve names alike.
     */
    String resolveAction(String str) {
        return IntentResolver.qualifyAction(this.environment.getContext(), str);
    }

    /**
     * Called from onServiceConnected. On Android 13 (TIRAMISU) and later the receiver is
     * registered as not exported, so broadcasts from other apps are not delivered to it.
     */
    final void registerServiceReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(resolveAction("action.SYNC_STARTED"));
        filter.addAction(resolveAction("action.SYNC_FINISHED"));
        filter.addAction(resolveAction("action.TAG_CONNECTED"));
        filter.addAction(resolveAction("action.CONFIGURATION_CHANGED"));
        filter.addAction(resolveAction("action.RECORDING_STATE_CHANGE"));
        filter.addAction(resolveAction("action.SERVICE_READY"));
        filter.addAction(resolveAction("action.LOCAL_TRIP_LIST_CHANGED"));
        filter.addAction(resolveAction("action.ACTION_BATTERY_STATUS"));
        BroadcastReceiver receiver = this.createReceiver();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.environment.getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.environment.getContext().registerReceiver(receiver, filter);
        }
        // Stored so unregisterServiceReceiver can remove this exact instance.
        this.receiver = receiver;
        this.receiverRegistered = true;
    }

    private void unregisterServiceReceiver() {
        if(this.receiverRegistered) {
            this.environment.getContext().unregisterReceiver(this.receiver);
            this.receiverRegistered = false;
        }

    }

    private BroadcastReceiver createReceiver() {
        return new ServiceActionReceiver(this);
    }

    private void sendForegroundBroadcast(boolean isForeground) {
        String action = this.resolveAction("action.APP_FOREGROUND");
        Intent intent = new Intent(action);
        intent.putExtra("extra.APP_FOREGROUND", isForeground);
        this.environment.getContext().sendBroadcast(intent);
    }

    // Starts the telematics service unless it is already among the running services.
    private void ensureServiceRunning() {
        // Integer.MAX_VALUE asks for every running service entry, and each is compared by class
        // name with the configured service class.
        ActivityManager manager = (ActivityManager)this.environment.getContext().getSystemService("activity");
        boolean running = false;

        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (getServiceClass().getName().equals(runningServiceInfo.service.getClassName())) {
                running = true;
                break;
            }
        }

        if(!running) {
            Intent intent = new Intent(this.environment.getContext(), this.getServiceClass());
            this.environment.getContext().startService(intent);
            CLog.i("DwServiceManager", "Started CmtService");
        }

    }

    /**
     * Start, bind and the running check all take the class from the model configuration, so they
     * agree on one class.
     */
    private Class getServiceClass() {
        return this.environment.getModelConfiguration().getServiceClass();
    }
}
