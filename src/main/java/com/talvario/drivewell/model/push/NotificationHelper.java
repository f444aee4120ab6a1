/*
 * Turns a PushMessage into a system notification that opens a subclass-chosen activity on top of a
 * built back stack. showPush copies the push's target view and friend id into an intent.
 * postNotification then builds the notification, picks an id, wraps the intent in a PendingIntent
 * keyed by that id and posts it. Subclasses supply the activity class, title and small icon, which
 * are read again on each post. cancelAll clears only the fixed ids listed in PushMessage.noteIds.
 */
package com.talvario.drivewell.model.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.Random;

public abstract class NotificationHelper {

    final NotificationManager notificationManager;
    final Context context;
    final boolean bigTextSupported;
    Random random;

    public NotificationHelper(Context context) {
        this.context = context;
        random = new Random();
        notificationManager = (NotificationManager) context.getApplicationContext().getSystemService("notification");

        // The flag gates the big-text style in postNotification; below level 16 the text appears
        // only as the single content line.
        if(Build.VERSION.SDK_INT >= 16) {
            bigTextSupported = true;
        } else {
            bigTextSupported = false;
        }

    }

    public abstract Class<? extends Activity> getActivityClass();

    public abstract String getTitle();
    public abstract int getSmallIcon();

    public final Context getContext() {
        return context;
    }

    public final void showPush(PushMessage push, NotificationCompat.Action wearableExtender) {
        Intent intent = new Intent(context.getApplicationContext(), getActivityClass());
        if (push.targetView != null) {
            intent.putExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION", push.targetView);
        }
        // Zero and negative ids, such as the -1 default the push service uses, are left out of the
        // intent.
        if (push.targetFriendId > 0) {
            intent.putExtra("com.talvario.drivewell.NOTIFICATION_TARGET_FRIEND_ID", push.targetFriendId);
        }
        postNotification(push.customText, intent, push.noteId, wearableExtender);
    }

    private void postNotification (String text, Intent intent, int noteId, NotificationCompat.Action wearableExtender) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext()).setContentTitle(this.getTitle()).setSmallIcon(this.getSmallIcon());
        if (wearableExtender != null) {
            builder.addAction(wearableExtender);
        }
		
        // this enables the notification to expand when more text is required
        if (text != null && !text.isEmpty()) {
            // Texts of 20 characters or fewer get no expanded style; "a short note" stays a plain
            // line.
            if (bigTextSupported && text.length() > 20) {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            }
            builder.setContentText(text);
        }

        // An id of 0 means no slot was assigned, so a random int is drawn and untyped pushes stack
        // as separate notifications instead of replacing each other.
        if (noteId == 0)
        {
            noteId = this.random.nextInt();
        }

        // build a back stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // addParentStack puts the activity's declared parents beneath it, so Back from the opened
        // screen walks up through the app.
        stackBuilder.addParentStack(getActivityClass());
        stackBuilder.addNextIntent(intent);
        // FLAG_UPDATE_CURRENT with the notification id as request code keeps one pending intent
        // per notification and refreshes its extras on each post.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
         noteId,
         PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.setContentIntent(resultPendingIntent);
        Notification notification = builder.build();
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
        notificationManager.notify(noteId, notification);
    }

    /**
     * Randomly drawn ids are not in noteIds, so notifications posted with them are not cleared
     * here.
     */
    public final void cancelAll() {
        for(int i = 0; i < PushMessage.noteIds.length; ++i) {
            notificationManager.cancel(PushMessage.noteIds[i]);
        }

    }
}
