/*
 * Adds drive start and stop handling on top of DriveDetectorBase. Subclasses implement
 * setDriveState, reset, onTick and onLocation, while the filter-output, user-activity,
 * location-tuple and start hooks do nothing unless overridden. startDrive passes 0 and stopDrive
 * passes 1 to setDriveState. The constructor stores the GPS controller and then calls initialize()
 * once the base class has set up the shared state.
 */
package com.talvario.drivewell.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.talvario.FilterEngine.FilterEngineIF;

/**
 * contains most of the code shared across derived classes
 */
abstract class AbstractDriveDetector extends DriveDetectorBase {
    final GpsLocationController stateMachine;
    /**
     * Stays -1 until a subclass records the clock time of a location.
     */
    long lastLocationTime = -1;

    public AbstractDriveDetector(Context context, Handler handler, SyncedClock clock, FilterEngineIF filterEngine, com.google.gson.Gson gson, DriveWellNotificationManager tupleStore, GpsLocationController stateMachineIn) {
        super(context, handler, clock, filterEngine, gson, tupleStore);
        stateMachine = stateMachineIn;
        initialize();
    }

    public abstract void onTick();

    public void onUserActivity(final UserActivityTuple userActivityTuple) {
        // do nothing
    }

    public void onFilterOutput(int output) {

    }

    public void onLocationTuple(LocationTuple tuple) {

    }

    public abstract void onLocation(final LocationTuple tuple);

    void startDrive() {
        setDriveState(0);
    }

    final void stopDrive() {
        setDriveState(1);
    }

    abstract void setDriveState(int val);

    abstract void reset();

    public void onStart() {

    }

    @TargetApi(17)
    public static boolean isAirplaneModeOn(Context context) {
        // Below API 17 the airplane flag is read from Settings.System, and from 17 on it is read
        // from Settings.Global. A missing setting reads as 0, which means off.
        if (Build.VERSION.SDK_INT < 17) {
            return 0 != Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0);
        } else {
            return 0 != Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
        }
    }
}
