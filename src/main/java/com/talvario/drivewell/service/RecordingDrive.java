/*
 * Holds the in-memory state of one drive being recorded: its id, last update time, start method,
 * current location and distance. A new drive gets a random id and the owner's current clock time,
 * while the other constructor restores a drive from stored values. isRestartable compares the last
 * update with the owner's clock against a limit in minutes taken from preferences.
 */
package com.talvario.drivewell.service;

import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.SimpleLocation;

import java.util.UUID;

final class RecordingDrive
{

    final String driveId;
    long elapsedMs;
    long lastUpdateTs;
    DriveStartStopMethod startMethod;
    boolean isAutoStart;
    boolean hasStartLocation;
    SimpleLocation currentLocation;
    float tripDistance;
    final DriveManager owner;

    @Override
    public final String toString()
    {
        return "RecordingDrive [driveId=" + driveId + ", lastUpdateTS=" + lastUpdateTs + ", startMethod=" + startMethod + ", hasStartLocation=" + hasStartLocation + ", currentLocation=" + currentLocation + ", tripDistance=" + tripDistance + "]";
    }

    public final boolean isRestartable()
    {
        long maxMinutes = DriveWellConfiguration.getLongPref(owner.preferences, 10L, "is_restartable_max_minutes", "10");

        long l = owner.clock.now();
        // Elapsed time is truncated to whole minutes: 9 min 59 s gives 9 and stays within the
        // default 10, while 11 min gives 11 and is rejected.
        long l1 = (l - lastUpdateTs) / 1000L;
        l1 /= 60L;
        boolean flag;
        // Truncation toward zero means a lastUpdateTs up to 59 s ahead of the clock still yields 0
        // and counts as restartable; only larger future offsets go negative and fail.
        if(l1 >= 0L && l1 <= maxMinutes)
        {
            CLog.i("DriveManager", (new StringBuilder("drive is restartable driveId=")).append(driveId).toString());
            flag = true;
        } else
        {
            CLog.i("DriveManager", (new StringBuilder("drive is not restartable driveId=")).append(driveId).toString());
            flag = false;
        }
        return flag;
    }

    /**
     * Restores a drive from saved fields; isAutoStart is always false here, whatever the start
     * method.
     */
    public RecordingDrive(DriveManager drivemanager, String s, long l, DriveStartStopMethod drivestartstopmethod, boolean flag, SimpleLocation simplelocation, float f)
    {
        elapsedMs = 0L;
        owner = drivemanager;
        driveId = s;
        lastUpdateTs = l;
        startMethod = drivestartstopmethod;
        hasStartLocation = flag;
        currentLocation = simplelocation;
        tripDistance = f;
        isAutoStart = false;
    }

    public RecordingDrive(DriveManager drivemanager, DriveStartStopMethod drivestartstopmethod)
    {
        elapsedMs = 0L;
        owner = drivemanager;
        // A random UUID keeps the ids of new drives distinct from each other.
        driveId = UUID.randomUUID().toString();
        lastUpdateTs = drivemanager.clock.now();
        startMethod = drivestartstopmethod;
        // Every start method other than MANUAL marks the drive as auto-started.
        if(drivestartstopmethod == DriveStartStopMethod.MANUAL)
            isAutoStart = false;
        else
            isAutoStart = true;
        hasStartLocation = false;
        currentLocation = null;
        tripDistance = 0.0F;
    }

}
