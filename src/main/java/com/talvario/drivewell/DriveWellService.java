package com.talvario.drivewell;

import android.content.Context;
import android.os.Build;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.api.CmtService;
import com.talvario.drivewell.api.ServiceListener;

/**
 * Telematics service of the app. Supplies the state listener and the details the parent class
 * needs for its notification.
 */
public class DriveWellService extends CmtService {

    final ServiceListener serviceListener;

    Context serviceContext;

    /**
     * The listener is created in the constructor, so getListener never returns null.
     */
    public DriveWellService() {
        super();
        serviceContext = this;
        serviceListener = new ServiceStateListener(this);
    }


    @Override
    public ServiceListener getListener() {
        return serviceListener;
    }

    // we return the notificationId we'll be using for a foreground service
    @Override
    public int getNotificationIdDefault() {
        // The id is kept as a string resource; a non-numeric value throws NumberFormatException
        // here.
        return Integer.parseInt(getString(R.string.notification_id));
    }

    @Override
    public String getNotificationTitle() {
        return getString(R.string.service_name);
    }

    @Override
    public String getNotificationSubtitle() {
        return getString(R.string.service_notification_content);
    }

    @Override
    public int getNotificationIcon() {
        // Lollipop and later get the circle logo icon; earlier releases get the older bar icon.
        boolean hasCircleLogo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return hasCircleLogo ? R.drawable.noti_bar_lollipop
                : R.drawable.noti_bar_4;
    }
}
