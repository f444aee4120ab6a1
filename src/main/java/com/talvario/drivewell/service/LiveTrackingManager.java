/*
 * Tracks one tag's location for a limited time. startTracking registers this object for GPS
 * updates, and onLocationChanged keeps the newest plausible fix. Each tick call turns that fix
 * into a location request for the uploader, broadcasts the priority network action and posts
 * message 9007 one ping interval ahead. Once the end time has passed, tick removes the updates and
 * clears all tracking state.
 */
package com.talvario.drivewell.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.common.TagLocationRequest;

/**
 * Handle all live tracking state.
 * <p/>
 * Live Tracking is done for a single tag at a time: a request for a different tag is rejected
 * while one is being tracked.
 * <p/>
 */
public final class LiveTrackingManager implements LocationListener {
    static final String TAG = "LiveTrackingManager";

    final Context context;

    final TagStatusManager uploader;

    final SyncedClock clock;
    final Handler handler;
    final GpsLocationController gpsController;
    final SharedPreferences preferences;

    /**
     * Zero means no tracking; startTracking sets it to now plus the duration.
     */
    long endTimeMs = 0L;
    /**
     * Null means no tag is tracked.
     */
    String trackedMac = null;
    /**
     * Written by onLocationChanged and cleared by tick, so each fix is sent at most once. An
     * interval without a new fix sends nothing.
     */
    Location lastLocation;
    long pingIntervalMs = 10 * 1000; // default of 10s

    public LiveTrackingManager(Context context, SyncedClock clock, TagStatusManager uploader,
            GpsLocationController gpsController, Handler handler, SharedPreferences preferences) {
        this.context = context;
        this.clock = clock;
        this.uploader = uploader;
        this.gpsController = gpsController;
        this.handler = handler;
        this.preferences = preferences;
        init();
    }

    private void init() {
        // nothing to be done here
    }

    private boolean isActive() {
        return endTimeMs != 0;
    }

    /**
     * When inactive it does nothing and schedules nothing. After the end time it stops without
     * rescheduling, so the ping chain ends there.
     */
    public void tick() {
        if (isActive()) {
            if (clock.now() > endTimeMs) {
                CLog.i(TAG, "ending");
                stopTracking();
                return;
            }
            // if there's a last location, we add it to the uploader
            if (lastLocation != null) {
                TagLocationRequest samplePing = uploader.buildLocationRequest(trackedMac, lastLocation);
                CLog.i(TAG, "ping " + samplePing);
                lastLocation = null;
                // memory barrier
                synchronized (this) {
                    uploader.addLocationRequest(samplePing);
                }
                sendStartNetworkThreadBroadcast();
            }
            scheduleNextPing();
        }
    }

    private void stopTracking() {
        setGpsActive(false);
        resetState();
    }

    /**
     * Removing any pending 9007 first keeps only one ping scheduled.
     */
    private void scheduleNextPing() {
        handler.removeMessages(9007);
        handler.sendEmptyMessageDelayed(9007, pingIntervalMs);
    }

    /**
     * Use this to start live tracking.
     * <p/>
     * A repeated call for the tag already being tracked only updates the end time and the ping
     * interval. A call for a different tag is rejected while one is being tracked.
     */
    public void startTracking(String tagMac, int pingIntervalSec,
            int totalDurationSec) {
        // Without fine-location permission nothing changes, not even an existing session's end
        // time.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            CLog.w(TAG, "cannot start live tracking without location permission");
            return;
        }
        // A null tagMac skips the mismatch check.
        if (tagMac != null) {
            if (trackedMac != null && !tagMac.equals(trackedMac)) {
                CLog.w(TAG, "rejecting new live tracking request for different mac" + "=" + tagMac + " current=" + trackedMac);
                return;
            }
        }

        // Example: 300 s and 10 s give endTimeMs = now + 300000 and a 10000 ms interval.
        // Multiplying by 1000L keeps the arithmetic in long.
        endTimeMs = clock.now() + totalDurationSec * 1000L;
        pingIntervalMs = pingIntervalSec * 1000L;
        // A repeat for the same tag only updates the end time and interval; the new interval
        // applies from the next scheduled ping.
        if (trackedMac != null) {
            CLog.i(TAG, "restart tag=" + trackedMac);
            return;
        }
        // If tagMac is null, trackedMac stays null, so a later call runs the full start path
        // again.
        trackedMac = tagMac;
        scheduleNextPing();
        setGpsActive(true);

        // start with the best recent location, if any
        Location location = gpsController.getBestRecentLocation();
        TagLocationRequest locationRequest = null;
        if (location != null) {
            locationRequest = uploader.buildLocationRequest(trackedMac, location);
            // memory barrier
            synchronized (this) {
                uploader.addLocationRequest(locationRequest);
            }
        }

        CLog.i(TAG, "start " + locationRequest);
        sendStartNetworkThreadBroadcast();
    }

    private void resetState() {
        endTimeMs = 0L;
        lastLocation = null;
        trackedMac = null;
    }

    /**
     * Activating requests GPS updates with zero minimum time and distance, so every fix reaches
     * onLocationChanged. Deactivating removes all updates for this listener.
     */
    private void setGpsActive(boolean activate) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (activate) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
        } else {
            locationManager.removeUpdates(this);
        }

        CLog.i(TAG, "changeGpsState activate=" + activate);
    }


    @Override
    public void onLocationChanged(Location location) {
        // Uses the same 0.0 latitude or longitude filter as the controller's listeners.
        final boolean isQuestionableLocation = (location.getLatitude() == 0.0 || location.getLongitude() == 0.0);

        if (isQuestionableLocation) {
            CLog.i(TAG, "Dropping questionable location sample " + location);
            return;
        }

        lastLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private void sendStartNetworkThreadBroadcast() {
        Intent intent = new Intent(IntentResolver.qualifyAction(context, "action.START_PRIORITY_NETWORK_THREAD"));
        context.sendBroadcast(intent);
    }
}
