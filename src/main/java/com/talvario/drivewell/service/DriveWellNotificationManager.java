/*
 * Sends warning notifications as broadcast Intents whose action is qualified against the app
 * context. Each Intent carries the notification type, a display flag and an optional string or int
 * extra. Nothing is kept between calls; each send builds and broadcasts a new Intent.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.ServiceNotificationType;

public final class DriveWellNotificationManager
{

    /**
     * Used both to qualify the action name and to send the broadcast.
     */
    final Context context;

    public DriveWellNotificationManager(Context appContext, Configuration configuration, SharedPreferences sharedpreferences)
    {
        context = appContext;
    }

    /**
     * Shared path for the string-extra and no-extra sends; the string extra is attached only when
     * non-null, and the broadcast is logged only when the display flag is true.
     */
    private void broadcastWarning(ServiceNotificationType servicenotificationtype, boolean flag, String s)
    {
        Intent intent = new Intent(IntentResolver.qualifyAction(context, "action.WARNING_NOTIFICATION"));
        intent.putExtra("extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", flag);
        if(s != null)
            intent.putExtra("extra.EXTRA_WARNING_NOTIFICATION_EXTRA", s);
        // The cast selects the Parcelable overload of putExtra, so the type must be Parcelable at
        // runtime or a ClassCastException is thrown.
        intent.putExtra("extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) servicenotificationtype);
        context.sendBroadcast(intent);
        if(flag)
            CLog.i("DriveWellNotificationManager", (new StringBuilder("send type=")).append(servicenotificationtype).append(" display=").append(flag).append(" extra=").append(s).toString());
    }

    public final void sendWarningNotification(ServiceNotificationType servicenotificationtype, String s)
    {
        broadcastWarning(servicenotificationtype, true, s);
    }

    /**
     * Builds its own Intent instead of using broadcastWarning because the extra is an int under a
     * separate key; display is always true and the send is always logged.
     */
    public final void sendWarningNotificationWithInt(ServiceNotificationType servicenotificationtype, int i)
    {
        Intent intent = new Intent(IntentResolver.qualifyAction(context, "action.WARNING_NOTIFICATION"));
        intent.putExtra("extra.EXTRA_WARNING_NOTIFICATION_DISPLAY", true);
        intent.putExtra("extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA", i);
        intent.putExtra("extra.EXTRA_WARNING_NOTIFICATION_TYPE", (Parcelable) servicenotificationtype);
        context.sendBroadcast(intent);
        CLog.i("DriveWellNotificationManager", (new StringBuilder("send type=")).append(servicenotificationtype).append(" display=true extra=").append(i).toString());
    }

    /**
     * Sends the type with display set to false and no extra, so nothing is logged.
     */
    public final void sendWarningNotificationWithoutExtra(ServiceNotificationType servicenotificationtype)
    {
        broadcastWarning(servicenotificationtype, false, null);
    }
}
