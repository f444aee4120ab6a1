/*
 * Gives the parent notification helper the app name as title, a small icon picked by Android
 * version, and MainDrawerActivity as the target activity.
 */
package com.talvario.drivewell;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.model.push.NotificationHelper;

/**
 * <p>
 * App-specific title, icon and target activity for notifications.
 * </p>
 */
public class NotificationConfig extends NotificationHelper {

    public NotificationConfig(Context context) {
        super(context);
    }

    @Override
    public final String getTitle() {
        return getContext().getString(R.string.app_name);
    }

    @Override
    public final int getSmallIcon() {
        // On API 21 and up the noti_bar_lollipop drawable is used; on API 19, for example,
        // noti_bar_4 is used.
        boolean hasCircleLogo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return hasCircleLogo ? R.drawable.noti_bar_lollipop : R.drawable.noti_bar_4;
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return MainDrawerActivity.class;
    }

}
