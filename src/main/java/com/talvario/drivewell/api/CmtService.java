/*
 * Base Android service that hands its lifecycle to a TelematicsManager created in onCreate with
 * the listener the subclass supplies. Binding returns the manager's binder, and start commands,
 * memory trims and destruction are forwarded to it. onStartCommand also logs the flags, start id,
 * intent and process id, and asks to be kept sticky. getNotification builds a foreground-service
 * notification with the subclass's title and icon, any given actions, and a tap intent that opens
 * the app's main activity through a package-qualified action.
 */
package com.talvario.drivewell.api;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.TelematicsManager;

import java.util.List;

public abstract class CmtService extends Service {

    private static final String TAG = "CmtService";

    /**
     * Null until onCreate runs; onBind, onStartCommand, onTrimMemory and onDestroy all dereference
     * it, so they rely on the system calling onCreate first.
     */
    protected TelematicsManagerIF mManager;

    @Override
    public IBinder onBind(Intent intent) {
        return mManager.getBinder();
    }

    /**
     * Creates the service and its telematics manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // getListener is called from here, so a subclass must have its listener ready by the time
        // super.onCreate runs.
        mManager = new TelematicsManager(this, getListener());
        mManager.onCreate();
    }

    public abstract ServiceListener getListener();

    public TelematicsManagerIF getManager() {
        return mManager;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mManager.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        mManager.onTrimMemory(level);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        
        mManager.onStartCommand(intent, flags, startId);
        
        // Flags are logged in binary, e.g. flags 3 logs as "flags=11"; of the intent, only whether
        // it is null and its action are logged.
        String msg = "flags="+Integer.toBinaryString(flags)+" startid="+startId;
        if (intent == null) {
            msg += " intent=null";
        } else {
            msg += " intent=not null";
            final String action = intent.getAction();
            if (action != null) {
                msg += " action="+action;
            }
        }
        
        CLog.i(TAG, "onStartCommand "+msg+" pid=" + android.os.Process.myPid());
        
        // START_STICKY asks the system to recreate the service after it is killed, and a restart
        // can deliver a null intent, which the logging above allows for.
        return START_STICKY;
    }

    public Notification getNotification(String msg, List<NotificationCompat.Action> actions) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this)
                .setContentTitle(getNotificationTitle())
                .setContentText(msg)
                .setSmallIcon(getNotificationIcon());
        if (actions != null) {
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }

        // The action is the package name, a dot, then "action.START_MAIN_ACTIVITY", e.g.
        // "com.example.action.START_MAIN_ACTIVITY".
        final Intent startIntent = new Intent(
                IntentResolver.qualifyAction(this, "action.START_MAIN_ACTIVITY"));
        // TaskStackBuilder is used only from Jelly Bean on; older versions wrap the intent
        // directly with PendingIntent.getActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setContentIntent(getNotificationStartIntentJellyBean(startIntent));
        } else {
            builder.setContentIntent(getNotificationStartIntentPreJellyBean(startIntent));
        }

        final Notification notification = builder.build();
        // Sets the foreground-service flag on the built notification, marking it as belonging to a
        // running foreground service.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        return notification;
    }

    public abstract int getNotificationIdDefault();

    public abstract String getNotificationSubtitle();

    public abstract int getNotificationIcon();

    public abstract String getNotificationTitle();

    /**
     * Get the pending intent that starts the application's main activity.
     * 
     * @param i
     *            Intent to start the application
     * @return A pending intent that launches the app's main activity
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private PendingIntent getNotificationStartIntentJellyBean(final Intent i) {
        final Intent resultIntent = new Intent(
                IntentResolver.qualifyAction(this, "action.START_MAIN_ACTIVITY"));

        // The stack holds only this one intent, so launching it opens the main activity as the
        // task's root.
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse the same
        // PendingIntent and replace its extras.
        final PendingIntent resPI = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        return resPI;
    }

    private PendingIntent getNotificationStartIntentPreJellyBean(final Intent i) {
        // Request code 0 and no flags: if a matching PendingIntent already exists, it is returned
        // as is.
        return PendingIntent.getActivity(this, 0, i, 0);
    }
}
