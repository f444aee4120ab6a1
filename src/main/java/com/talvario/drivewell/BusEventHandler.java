/*
 * Receives Otto bus events and applies each one to the main drawer activity it was built with.
 * Authentication changes flip the activity's isAuthenticated flag and either send the user back or
 * reset a setting. A newer app version posts a notification, a detector change rebuilds the
 * drawer, and a new trip list refills the activity's trip adapter. Otto only calls these handlers
 * for events posted while this object is registered on the bus.
 */
package com.talvario.drivewell;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.model.types.AuthStateChange;
import org.apache.maven.artifact.versioning.ComparableVersion;
import com.talvario.drivewell.model.types.TripList;
import com.squareup.otto.Subscribe;

/**
 * <p>EventBus listeners</p>
 * */
public final class BusEventHandler {

    final MainDrawerActivity activity;

    /**
     * Constructors are only visible in the package.
     * */
    protected BusEventHandler(MainDrawerActivity activity) {
        this.activity = activity;
    }


    @Subscribe
    public final void onAuthStateChange(AuthStateChange authStateChange) {

        switch (authStateChange) {


            case DEREGISTERED: {
                // The flag guard means a repeated deregistration shows the dialog and returns to
                // the welcome screen only once, because the flag is cleared right after.
                if (activity.isAuthenticated) {
                    activity.showMessageDialog(R.string.deauthorizedTitle, R.string.deauthorizedContent, false);
                    activity.isAuthenticated = false;

                    // Return app to the welcome screen.
                    activity.showFragment("WelcomeFragment");
                }
            }
            break;

            case AUTHENTICATED: {
                // Every AUTHENTICATED event sets the flag and calls setCrashlyticsUser. It then
                // overwrites any previously stored new-results push setting with the resource
                // default.
                activity.isAuthenticated = true;

                activity.setCrashlyticsUser();

                // Apply the default for notifications on new results.
                activity.getServiceLifecycle().getUserSettings().setPushNewResultsEnabled(activity.getResources().getBoolean(R.bool.notifyOnNewResultsDefault));
            }

            break;
        }
    }

    /**
     * Posts a notification that opens the store listing of the new version.
     * */
    @Subscribe
    public final void onNewVersionAvailable(ComparableVersion newVersion) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity.getDrawerActivity())
                .setSmallIcon(R.drawable.noti_bar_lollipop)
                .setContentTitle(activity.getString(R.string.update_title))
                .setContentText(String.format(activity.getString(R.string.update_to),
                        activity.getString(R.string.app_name), newVersion));

        String myPackageName = activity.getPackageName();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + myPackageName));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity.getDrawerActivity());
        stackBuilder.addParentStack(MainDrawerActivity.class);
        stackBuilder.addNextIntent(marketIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls update one pending intent
        // rather than add another.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.setContentIntent(resultPendingIntent);
        NotificationManager consoleEventManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification id is the activity's activityRequestCode, so a later version notice
        // replaces an earlier one that is still showing.
        consoleEventManager.notify(activity.activityRequestCode, builder.build());
    }


    /**
     * Drive detector changes trigger a refresh of the drawer menu
     * */
    @Subscribe
    public final void onDriveDetectorChange(DriveDetectorType driveDetectorType) {
        activity.refreshDrawer();
    }


    @Subscribe
    public final void onTripListChanged(TripList tripList) {
        // Holding the adapter's lock keeps the clear, refill and notify together against other
        // code that synchronizes on the same adapter. An empty trip list still notifies, so the
        // list view empties. The trips field must be non-null, because size() is called on it.
        synchronized (activity.tripAdapter) {
            activity.tripAdapter.clear();
            if (tripList.trips.size() > 0) activity.tripAdapter.addAll(tripList.trips);
            activity.tripAdapter.notifyDataSetChanged();
        }
    }


}
