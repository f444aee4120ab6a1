package com.talvario.drivewell.model;

/**
 * What one service warning notification shows: built by the app's ServiceNotificationReceiver
 * subclass and turned into a notification by ServiceNotificationReceiver.
 */
public class NotificationInfo {
    final ServiceNotificationReceiver owner;
    final String title;
    final String text;
    /** Long description shown in the expanded notification; null for none. */
    final String bigText;
    final int icon;
    final boolean autoCancel;
    /** Notification id, one per ServiceNotificationType. */
    final int id;

    public NotificationInfo(ServiceNotificationReceiver owner, String title, String text, String bigText, int icon,
                            boolean autoCancel, int id) {
        this.owner = owner;
        this.title = title;
        this.text = text;
        this.bigText = bigText;
        this.icon = icon;
        this.autoCancel = autoCancel;
        this.id = id;
    }
}
