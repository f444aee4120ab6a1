/*
 * Shows or cancels a warning notification on the device, as the broadcast's extras ask. onReceive
 * keeps the context and notification manager, then reads the type, an optional text detail, an
 * optional integer code and a display flag. For display, showNotification asks the subclass's
 * getNotificationInfo for the content and id, builds a tap action for the type and posts the
 * notification under that id. Otherwise cancelNotification maps the type to one of the fixed ids
 * below and cancels it.
 */
package com.talvario.drivewell.model;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.service.CLog;

public abstract class ServiceNotificationReceiver extends BroadcastReceiver {
    /**
     * Set on each onReceive, like context below; the private methods depend on onReceive having
     * set them first.
     */
    NotificationManager notificationManager;

    /**
     * These ids are used only when cancelling, so a notification shown under a different info.id
     * is not removed by cancelNotification.
     */
    public final int gpsId = 19031;
    public final int netlocId = 19030;
    public final int googlePlayServiceId = 19032;
    public final int inactiveBtleTagId = 19033;
    public final int btleTagImpactId = 19034;
    public final int btleDisabledId = 19035;
    public final int svrAlertId = 19036;
    public final int panicButtonId = 19037;
    public final int gpsPermissionId = 19038;
    public final int reservedId = 19039;
    public final int standbyModeId = 19040;

    Context context;
    boolean isApi16OrLater;

    /**
     * Returns the context of the latest onReceive, or null before the first broadcast.
     */
    public final Context getContext() { return context; }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        this.context = receiverContext;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        isApi16OrLater = (Build.VERSION.SDK_INT >= 16) ? true: false;

        Bundle extras = intent.getExtras();
        ServiceNotificationType type = extras.getParcelable("extra.EXTRA_WARNING_NOTIFICATION_TYPE");
        String extra = extras.getString("extra.EXTRA_WARNING_NOTIFICATION_EXTRA", null);
        // Kept null unless the key is present, so an absent code is not confused with a code of 0.
        Integer int_extra = null;
        if (extras.containsKey("extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA")) {
            int_extra = extras.getInt("extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA");
        }
        // getBoolean gives false for a missing key, so a broadcast without the flag cancels.
        boolean display = extras.getBoolean("extra.EXTRA_WARNING_NOTIFICATION_DISPLAY");
        if (display) showNotification(type, int_extra, extra);
        else cancelNotification(type);
    }

    private void showNotification(ServiceNotificationType type, Integer int_extra, String extra) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // the netloc notification is only shown with fine location permission and GPS enabled
        if (type == ServiceNotificationType.NETLOC) {
            // Without fine location permission, the NETLOC notification is skipped silently.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            } else if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return;
            }
        }

        // A null answer from the subclass drops this type and code, with only a log line.
        NotificationInfo info = getNotificationInfo(type, int_extra);
        if (info == null) {
            CLog.i("ServiceNotificationReceiver", "dropping display type="+type+" code="+int_extra+" detail="+extra);
            return;
        }

        // This may be null, for example for GPS_PERMISSION once permission is granted or for a
        // type outside the switch; the notification is then posted without a tap action.
        PendingIntent intent = buildIntent(type);
        android.support.v4.app.NotificationCompat.Builder builder = buildNotification(info, intent, extra);

        CLog.i("ServiceNotificationReceiver", "display type="+type+" id="+info.id+" detail="+extra);
        notificationManager.notify(info.id, builder.build());
    }

    private PendingIntent buildIntent(ServiceNotificationType type) {
        Intent intent = null;
        switch (type) {
            case SVR_ALERT:
            case PANIC_BUTTON:
                intent = new Intent(IntentResolver.qualifyAction(context, "action.START_MAIN_ACTIVITY"));
                break;
            case NETLOC:
            case GOOGLE_PLAY_SERVICE:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                        + "com.google.android.gms"));
                break;
            case BTLE_DISABLED:
                intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                intent = new Intent(intent);
                break;
            case GPS:
                intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                break;
            case GPS_PERMISSION:
                // The permission request extra is attached only while permission is still missing;
                // otherwise this case leaves the intent null.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    intent = new Intent(IntentResolver.qualifyAction(context, "action.START_MAIN_ACTIVITY"));
                    intent.putExtra("extra.REQUEST_GPS_PERMISSION", "extra.REQUEST_GPS_PERMISSION");
                    // SINGLE_TOP lets an existing top instance of the activity receive the intent
                    // instead of a new one being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                break;
            case STANDBY_MODE:
                intent = new Intent(IntentResolver.qualifyAction(context, "action.START_MAIN_ACTIVITY"));
                break;
            default:
                break;
        }

        PendingIntent pendingIntent = null;
        if (intent != null) {
            // The notification type as request code with FLAG_UPDATE_CURRENT keeps one
            // PendingIntent per type, which each new one of that type updates.
            pendingIntent = PendingIntent.getActivity(context, type.ordinal(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Subclasses supply the id, title, text, icon, optional big text and auto-cancel setting for a
     * type and optional code, or null to show nothing.
     */
    protected abstract NotificationInfo getNotificationInfo(ServiceNotificationType type, Integer code);

    private void cancelNotification(ServiceNotificationType type) {
        // 0 marks "no id": any type without a case here keeps 0, and the cancel call is skipped.
        int notificationId = 0;

        switch (type) {
            case GPS_PERMISSION:
                notificationId = gpsPermissionId;
                break;
            case GPS:
                notificationId = gpsId;
                break;
            case NETLOC:
                notificationId = netlocId;
                break;
            case GOOGLE_PLAY_SERVICE:
                notificationId = googlePlayServiceId;
                break;
            case BTLE_DISABLED:
                notificationId = btleDisabledId;
                break;
            case INACTIVE_BTLE_TAG_FOUND:
                notificationId = inactiveBtleTagId;
                break;
            case BTLE_TAG_IMPACT_ALERT:
                notificationId = btleTagImpactId;
                break;
            case PANIC_BUTTON:
                notificationId = panicButtonId;
                break;
            case STANDBY_MODE:
                notificationId = standbyModeId;
                break;
            case GPS_FAILURE:
                // shown under 19036 by the app's ServiceNotificationBuilder
                notificationId = svrAlertId;
                break;
            default:
                break;
        }

        if (notificationId > 0) notificationManager.cancel(notificationId);
    }

    private android.support.v4.app.NotificationCompat.Builder buildNotification(NotificationInfo info, PendingIntent pendingIntent, String extra) {
        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context);
        builder.setContentTitle(info.title);
        builder.setSmallIcon(info.icon);

        String text = info.text;
        // The detail is appended to the base text; for example, text "Location off" with extra
        // "disabled" becomes "Location off: disabled".
        if (extra != null) {
            text = text+": "+extra;
        }
        builder.setContentText(text);

        // Big text style is used only when a long description exists; otherwise only the
        // single-line content text shows.
        if (info.bigText != null) {
            android.support.v4.app.NotificationCompat.BigTextStyle style = new android.support.v4.app.NotificationCompat.BigTextStyle();
            style.bigText(info.bigText); // long description
            builder.setStyle(style);
        }
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        // Whether tapping removes the notification comes from the subclass's info.
        builder.setAutoCancel(info.autoCancel);

        return builder;
    }
}
