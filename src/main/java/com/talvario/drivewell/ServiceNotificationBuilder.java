/*
 * Maps a service notification type and an optional detail code to the NotificationInfo to post.
 * Each case chooses a title and text from string resources, mostly naming the app via
 * service_name, and uses the warning icon. Standby mode instead uses the status-bar icon and the
 * app name as its title. Both icons depend on whether the device runs Lollipop or later. Any type
 * not handled here, and panic-button detail codes other than 0 and 1, produce null.
 */
package com.talvario.drivewell;

import android.os.Build;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.model.NotificationInfo;

public class ServiceNotificationBuilder extends com.talvario.drivewell.model.ServiceNotificationReceiver {
    /**
     * Lollipop and later get the white material warning icon; older versions get the
     * service_warning drawable.
     */
    private int getWarningIcon() {
        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return isLollipop ? R.drawable.ic_warning_white_48dp : R.drawable.service_warning;
    }

    private int getNotificationIcon() {
        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return isLollipop ? R.drawable.noti_bar_lollipop : R.drawable.noti_bar_4;
    }

    @Override
    protected final NotificationInfo getNotificationInfo(ServiceNotificationType code, Integer detailCode) {
        // Inserted into the GPS, network-location and Bluetooth messages, and used as the standby
        // title.
        final String appName = getContext().getString(R.string.service_name);
        final int warning = getWarningIcon();
        NotificationInfo info = null;

        switch (code) {
            case STANDBY_MODE:
                String contentText;
                if (detailCode != null) {
                    // detailCode is read as minutes and divided with integer division. For
                    // example, 150 gives 2 and uses the plural string, 90 gives 1 and uses the
                    // singular string, and 59 gives 0 and uses the plural string.
                    int hours = detailCode / 60;
                    String hoursQualifier;
                    if (hours == 1) {
                        hoursQualifier = getContext().getString(R.string.service_notification_standby_for_1_hour);
                    } else {
                        hoursQualifier = getContext().getString(R.string.service_notification_standby_for_x_hours);
                    }

                    // The hour count is passed as a string, so the chosen resource must format its
                    // argument as text.
                    contentText = String.format(hoursQualifier, hours + "");
                } else {
                    // Without a detail code, the plain standby text is used and no duration is
                    // shown.
                    contentText = getContext().getString(R.string.service_notification_standby);
                }

                info = new NotificationInfo(
                        this, appName, contentText, null,
                        getNotificationIcon(), true, 19040);
                break;

            case GPS_PERMISSION:
                info = new NotificationInfo(
                        this, getContext().getString(R.string.gps_permission_required),
                        String.format(getContext().getString(R.string.service_requires_gps), appName), null,
                        warning, true, 19038);
                break;

            // Shares its title with NETLOC and its message with GPS_PERMISSION; only the last
            // argument differs between the GPS cases.
            case GPS:
                info = new NotificationInfo(
                        this, getContext().getString(R.string.location_service_required),
                        String.format(getContext().getString(R.string.service_requires_gps), appName), null,
                        warning, true, 19031);
                break;

            case NETLOC:
                info = new NotificationInfo(
                        this, getContext().getString(R.string.location_service_required),
                        String.format(getContext().getString(R.string.service_requires_netloc), appName), null,
                        warning, true, 19030);
                break;

            case GPS_FAILURE:
                info = new NotificationInfo(
                        this,
                        getContext().getString(R.string.location_service_error_title),
                        getContext().getString(R.string.location_service_error_content), null,
                        warning, true, 19036);
                break;

            case BTLE_DISABLED:
                info = new NotificationInfo(
                        this, getContext().getString(R.string.btle_required),
                        String.format(getContext().getString(R.string.service_requires_btle), appName), null,
                        warning, true, 19035);
                break;

            case BTLE_TAG_IMPACT_ALERT:
                info = new NotificationInfo(
                        this, "Impact alert",
                        "Alert from Bluetooth tag", null,
                        warning, true, 19034);
                break;

            case INACTIVE_BTLE_TAG_FOUND:
                info = new NotificationInfo(
                        this, "Inactive Bluetooth tag found",
                        "Tap to activate tag", null,
                        warning, true, 19033);
                break;

            case GOOGLE_PLAY_SERVICE:
                int title_rs_id = R.string.google_play_services_title_failure;
                if (detailCode != null) {
                    // Detail code 1 selects the suspended title; null or any other value keeps the
                    // failure title.
                    if (detailCode == 1) {
                        title_rs_id = R.string.google_play_services_title_suspended;
                    }
                }
                info = new NotificationInfo(
                        this, getContext().getString(title_rs_id),
                        getContext().getString(R.string.google_play_services_message), null,
                        warning, true, 19032);
                break;

            case PANIC_BUTTON:
                String title = getContext().getString(R.string.panic_button_title);
                String content;
                // The switch unboxes detailCode, so this case needs a non-null detail code.
                switch (detailCode) {
                    case 0:
                        content = getContext().getString(R.string.panic_button_start);
                        break;

                    case 1:
                        content = getContext().getString(R.string.panic_button_send_ok);
                        break;

                    default:
                        // Unknown detail codes return null at once, with no notification info.
                        return null;
                }
                info = new NotificationInfo(
                        this, title, content, null,
                        warning, true, 19037);
                break;

        }

        // Any type not matched above leaves info null.
        return info;
    }
}
