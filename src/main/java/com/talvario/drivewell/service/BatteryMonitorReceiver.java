/*
 * Samples battery state at intervals rather than continuously. registerIfDue registers this
 * receiver once the period for the current recording level has passed, and the first
 * ACTION_BATTERY_CHANGED that arrives unregisters it again. Each valid reading is stored, passed
 * to the activity store and the drive manager, and used to decide whether recording may go on.
 * When a HIGH-level recording may no longer run, it asks the drive manager to stop the drive, and
 * it broadcasts the recording-active state whenever that state changes. recordingLevel and
 * registration state are guarded by this object's lock.
 */
package com.talvario.drivewell.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.RecordingLevel;

/**
 * Watches the battery of the device and takes actions.
 */
public final class BatteryMonitorReceiver extends BroadcastReceiver {

    /**
     * These are defaults only; the constructor calls loadPreferences, which overwrites all three.
     */
    long batteryPeriodBackground = 30L * 60L * 1000L; //how often do we want to record the battery level?
    long batteryPeriodDriving = 10L * 60L * 1000L;
    int minBatteryLevelToStart = 10;

    private int batteryLevel = 100;
    private RecordingLevel recordingLevel; // keep track of our recording state, at least enough to know what
    // our battery level register state needs to be.

    final Context context;
    final SyncedClock clock;
    final UserActivityController tupleStore;
    final DriveManager driveController;
    final IntentFilter batteryFilter = new IntentFilter();
    final Handler handler;
    Boolean registered = false;
    /**
     * Time of the last registration, which registerIfDue measures the next period from; starting
     * at 0, the first call registers as soon as the clock reads more than one period.
     */
    long registeredAtMillis = 0;
    /**
     * Null until the first valid reading, so that reading always sends a status broadcast.
     */
    Boolean lastRecordingActive = null;

    boolean plugged = false;

    public BatteryMonitorReceiver(Context context, SyncedClock clock, UserActivityController tupleStore, DriveManager driveController, SharedPreferences prefs, Handler h) {
        this.context = context;
        this.clock = clock;
        this.tupleStore = tupleStore;
        this.driveController = driveController;
        this.handler = h;
        loadPreferences(prefs);
        this.batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
    }

    /**
     * Package-visible, so it can also be called after construction to pick up changed preferences,
     * which take effect at the next registerIfDue.
     */
    final void loadPreferences(SharedPreferences prefs) {
        this.batteryPeriodBackground = DriveWellConfiguration.getLongPref(prefs, 1800000L, "battery_measurement_period_background", "1800000");
        this.batteryPeriodDriving = DriveWellConfiguration.getLongPref(prefs, 600000L, "battery_measurement_period_driving", "1800000");
        this.minBatteryLevelToStart = DriveWellConfiguration.getIntPref(prefs, 10, "drive_detector_min_battery_level_to_start_drive", "10");
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // Unregistering first makes one registration yield one reading; the battery broadcast
            // is sticky, so registering delivers the current state at once, and this stops further
            // updates until the next due period.
            unregisterReceiver();

            BatteryTuple bt = BatteryTuple.getBatteryTuple(clock, intent);

            // Readings outside 0..100 are logged and dropped, leaving level, plug state and
            // listeners untouched.
            if (bt.level < 0 || bt.level > 100) {
                CLog.w("BatteryMonitor", "ignoring bogus battery changed reading=" + bt);
            } else {
                tupleStore.onBatteryTuple(bt);
                driveController.addBatteryReading(bt);

                batteryLevel = bt.level;

                plugged = (bt.plugged != 0);

                RecordingLevel mainRecordingLevel;
                synchronized(this) {
                    mainRecordingLevel = recordingLevel;
                }

                // With a minimum of 10, level 9 unplugged gives false, while level 9 plugged or
                // level 10 gives true.
                boolean recordingActive = shouldRecord(); // whether recording actually happens
                                                          // or not.
                if (mainRecordingLevel == RecordingLevel.HIGH &&
                        !recordingActive) {
                    CLog.i("BatteryMonitor", "Stopping drive due to LOW_BATTERY");
                    // Only a HIGH recording level triggers the stop, so low battery at any other
                    // level stops nothing here.
                    driveController.broadcastStartStop("BatteryMonitor", 1, DriveStartStopMethod.LOW_BATTERY);
                }

                // Broadcast only when the recording-active state changes.
                if (lastRecordingActive == null ||
                        lastRecordingActive != recordingActive) {
                    lastRecordingActive = recordingActive;

                    Intent i =  new Intent(IntentResolver.qualifyAction(this.context, "action.ACTION_BATTERY_STATUS"));
                    i.putExtra("extra.EXTRA_IS_RECORDING_ACTIVE", recordingActive);
                    this.context.sendBroadcast(i);
                }
            }
        } else {
            CLog.w("BatteryMonitor", "received unknown action=" + action);
        }
    }


    public final boolean shouldRecord() {
        return batteryLevel >= minBatteryLevelToStart || plugged;
    }

    public final int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Passing the Handler makes onReceive run on that Handler's thread.
     */
    final synchronized void registerReceiver() {
        if (!registered) {
            context.registerReceiver(this, batteryFilter, null, handler);
            registered = true;
            registeredAtMillis = clock.now();
        }
    }

    final boolean isPlugged() {
        return this.plugged;
    }

    /**
     * @return true if registration was done, false otherwise
     */
    final synchronized boolean registerIfDue() {
        if (!registered) {
            long now = clock.now();
            long period = this.batteryPeriodBackground; //assume low freq by default
            // While recording at HIGH the driving period applies; e.g. registered at 1,000,000 ms
            // with a 600,000 ms period, registration happens only once now exceeds 1,600,000.
            if (recordingLevel == RecordingLevel.HIGH ) {
                period = this.batteryPeriodDriving;
            }
            if (now > registeredAtMillis + period) {
                registerReceiver();
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when not registered, so onReceive can call it for any delivery.
     */
    final synchronized void unregisterReceiver() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    public final synchronized void setRecordingLevel(RecordingLevel rl) {
        recordingLevel = rl;
    }
}
