/*
 * Checks location permissions and provider state off the UI thread, then shows one warning in the
 * GpsWarningTextView or hides it. doInBackground fills three flags that start true and are only
 * ever cleared, and onPostExecute reads them on the UI thread; an AsyncTask instance runs once, so
 * the flags never need resetting.
 */
package com.talvario.drivewell.widgets;

import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class GpsStatusTask extends AsyncTask<Void, Void, Void>
{
    final GpsWarningTextView view;
    boolean gpsEnabled = true;
    boolean networkEnabled = true;
    boolean locationPermitted = true;

    GpsStatusTask(GpsWarningTextView view)
    {
        this.view = view;
    }

    private Void checkLocationStatus(Void... voids)
    {
        // Check location permission
        int perm1 = ActivityCompat.checkSelfPermission(this.view.activity, "android.permission.ACCESS_COARSE_LOCATION");
        // 0 is PackageManager.PERMISSION_GRANTED; missing either the coarse or the fine permission
        // counts as not permitted.
        if (perm1 != 0)
        {
            this.locationPermitted = false;
        }

        int perm2 = ActivityCompat.checkSelfPermission(this.view.activity, "android.permission.ACCESS_FINE_LOCATION");
        if (perm2 != 0)
        {
            this.locationPermitted = false;
        }

        if (!this.view.locationManager.isProviderEnabled("network"))
        {
            networkEnabled = false;
        }

        if (!this.view.locationManager.isProviderEnabled("gps"))
        {
            gpsEnabled = false;
        }

        return null;
    }

    private void updateWarning(Void aVoid) {
        // When the activity is not in the foreground, the view is left exactly as it was.
        if (this.view.activity.isInForeground())
        {
            // Only one warning shows, in priority order: missing permission, then GPS off, then
            // network location off; with all three fine, the view is hidden.
            if (!this.locationPermitted)
            {
                this.view.setText(Html.fromHtml(this.view.activity.getString(R.string.dashGpsPermissionWarning)));
                this.view.setVisibility(View.VISIBLE);
            }
            else if (!this.gpsEnabled)
            {
                this.view.setText(Html.fromHtml(this.view.activity.getString(R.string.dashGpsWarning)));
                this.view.setVisibility(View.VISIBLE);
            }
            else if (!this.networkEnabled)
            {
                this.view.setText(Html.fromHtml(this.view.activity.getString(R.string.dashNetLocWarning)));
                this.view.setVisibility(View.VISIBLE);
            }
            else
            {
                this.view.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected final Void doInBackground(Void[] params)
    {
        return checkLocationStatus(params);
    }

    @Override
    protected final void onPostExecute(Void result)
    {
        updateWarning(result);
    }
}
