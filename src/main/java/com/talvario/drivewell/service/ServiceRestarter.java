/*
 * Starts or restarts the service class supplied by the ServiceLocator. Whether it is running is
 * checked by scanning ActivityManager's running services for a matching class name. restartService
 * stops a running instance, waits one second and then goes through startIfNotRunning, so its
 * return value says whether a start was actually issued.
 */
package com.talvario.drivewell.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;

final class ServiceRestarter {

    final ServiceLocator locator;

    ServiceRestarter(ServiceLocator locator){
        this.locator = locator;
    }

    protected final boolean startIfNotRunning(Context context, Intent startIntent, String reason) {
        boolean started = false;
        if (!isServiceRunning(context, reason)) {
            // Only the action is copied from startIntent; its extras and data are not carried
            // over.
            Intent serviceIntent = new Intent(context, locator.getServiceClass());
            serviceIntent.setAction(startIntent.getAction());
            context.startService(serviceIntent);
            started = true;
            CLog.i("AutoStartReceiver", "startServiceIfNotRunning " + reason);
        }
        return started;
    }

    protected final boolean restartService(Context context, Intent startIntent) {
        if (isServiceRunning(context, "restart")) {
            CLog.i("AutoStartReceiver", "service was running -- so need to stop");
            Intent stopIntent = new Intent(context, locator.getServiceClass());
            context.stopService(stopIntent);
        }

        // The one-second pause lets the stop take effect; if the service still shows as running
        // afterwards, no start is sent and false is returned.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            Log.e("AutoStartReceiver", e.toString());
        }

        CLog.i("AutoStartReceiver", "service was not running during restart");
        return startIfNotRunning(context, startIntent, "restart");
    }

    private boolean isServiceRunning(Context context, String why) {
        boolean isRunning = false;
        int i = 0;
        for (Iterator<ActivityManager.RunningServiceInfo> runningServiceInfoIterator = ((ActivityManager) context.getSystemService("activity"))
                .getRunningServices(Integer.MAX_VALUE).iterator();
             runningServiceInfoIterator.hasNext(); i++) {
            // Stops at the first match; an empty list means the service is treated as not running.
            if (locator.getServiceClass().getName().equals(runningServiceInfoIterator.next().service.getClassName())) {
                isRunning =  true;
                break;
            }
        }

        if (!isRunning) {
            CLog.i("AutoStartReceiver", "Sensor service is NOT already running: " + why);
        }
        return isRunning;
    }

}
