/*
 * Looks up the device's last known position on a background thread and, back on the UI thread,
 * queues it for upload as the initial profile location through the remote task scheduler. The GPS
 * provider is tried first and the network provider second; a missing permission, no fix, or a
 * position that fails isSane leaves nothing to send.
 */
package com.talvario.drivewell.model;

import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;

import com.talvario.drivewell.model.types.ProfileLocation;
import com.talvario.drivewell.service.CLog;

final class FindLocationTask extends AsyncTask<Void, Void, ProfileLocation> {
    final AccountManager accountManager;

    FindLocationTask(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
    
    private ProfileLocation findLastLocation(final Void... params) {
        ProfileLocation profileLocation = null;
        // Without fine location permission (0 is PERMISSION_GRANTED) the result is null even when
        // coarse permission is granted.
        if (ActivityCompat.checkSelfPermission(accountManager.environment.getContext(), "android.permission.ACCESS_FINE_LOCATION") == 0) {
            final LocationManager locationManager = (LocationManager)accountManager.environment.getContext().getSystemService("location");
            Location location;
            // Fall back to the network provider only when coarse location is permitted
            if ((location = locationManager.getLastKnownLocation("gps")) == null && ActivityCompat.checkSelfPermission(accountManager.environment.getContext(), "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                final Location lastKnownLocation = locationManager.getLastKnownLocation("network");
                if (lastKnownLocation != null) {
                    CLog.w("AccountManager", "FindLocationTask: seeding location with netloc");
                }
                location = lastKnownLocation;
            }
            if (location != null) {
                // Coordinates are narrowed to float; near latitude 51 a float step is 2^-18, about
                // 3.8e-6 degrees, under half a metre.
                final ProfileLocation found = new ProfileLocation((float)location.getLatitude(), (float)location.getLongitude());
                if (found.isSane()) {
                    profileLocation = found;
                }
                else {
                    CLog.w("AccountManager", "FindLocationTask: location found but invalid");
                    profileLocation = null;
                }
            }
        }
        return profileLocation;
    }
    
    private void submitLocation(final ProfileLocation profileLocation) {
        if (profileLocation != null) {
            // enqueueForced queues the push, and the push task gets no callback, so its outcome is
            // not observed here.
            accountManager.environment.getRemoteTaskScheduler().enqueueForced(new PushInitialLocationTask(accountManager, profileLocation, null, accountManager.environment), null);
        }
    }
    
    @Override
    protected final ProfileLocation doInBackground(final Void... params) {
        return this.findLastLocation(params);
    }
    
    @Override
    protected final void onPostExecute(final ProfileLocation profileLocation) {
        this.submitLocation(profileLocation);
    }
}
