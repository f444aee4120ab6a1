/*
 * Tracks GPS satellite status to judge signal conditions, and checks the mock-location setting.
 * startListening clears any old snapshot and registers for GPS status callbacks when fine location
 * permission is granted. Status events then store or clear the latest GpsStatus snapshot.
 * getGpsEstimate reads that snapshot, sorts the satellite SNRs and builds a GpsEstimateTuple with
 * a flag set from the second and third strongest values. Thresholds and timings are read from
 * shared preferences in initialize, which the constructor calls.
 */
package com.talvario.drivewell.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.talvario.FilterEngine.FilterEngineIF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class GpsEnabledMonitor extends DriveDetectorBase
    implements android.location.GpsStatus.Listener {

    final LocationManager locationManager;
    /**
     * Latest snapshot from the LocationManager; null until a satellite-status or first-fix event
     * arrives, and reset to null by a start event, startListening and clearSatellites.
     */
    GpsStatus gpsStatus;
    long indoorTimeoutMs;
    /**
     * SNR that the second strongest satellite must reach in getGpsEstimate; defaults to 18.
     */
    float maxIndoorSnr;
    int onDutyCycleSec;
    int gpsStartTimeoutSec;

    GpsEnabledMonitor(Context context, Handler handler, SyncedClock syncedclock, SharedPreferences sharedpreferences, DriveWellNotificationManager drivewellnotificationmanager, LocationManager locationmanager, FilterEngineIF filterengineif,
            com.google.gson.Gson gson)
    {
       super(context, handler, syncedclock, filterengineif, gson, drivewellnotificationmanager);

        gpsStatus = null;
        locationManager = locationmanager;
        initialize();
    }

    @Override
    public final void initialize()
    {
        indoorTimeoutMs = DriveWellConfiguration.getLongPref(preferences, 600000L, "gps_monitor_indoor_timeout_ms", "600000");
        maxIndoorSnr = DriveWellConfiguration.getFloatPref(preferences, 18F, "gps_monitor_max_snr_indoors", "18.0");
        // The value is stored in milliseconds and converted to whole seconds; the fallback numbers
        // differ, 8000 vs "10000", so which one applies depends on DriveWellConfiguration.
        onDutyCycleSec = (int) DriveWellConfiguration.getLongPref(preferences, 8000L, "gps_on_duty_cycle_msec", "10000") / 1000;
        // For example, 45500 ms becomes 45 s, because the long is cast to int first and then
        // divided as an int.
        gpsStartTimeoutSec = (int) DriveWellConfiguration.getLongPref(preferences, 30000L, "gps_start_timeout_msec", "45000") / 1000;
    }

    @Override
    public final void onGpsStatusChanged(int i)
    {
        // Codes follow GpsStatus: 4 (satellite status) and 3 (first fix) refresh the snapshot, 1
        // (started) discards it, and 2 (stopped) leaves it unchanged.
        if(i == 4)
            recordSatellites(i);
        else
        if(i == 1)
            gpsStatus = null;
        else
        if(i != 2 && i == 3)
            recordSatellites(i);
    }

    private void recordSatellites(int i)
    {
        // Passing null makes the LocationManager allocate a fresh GpsStatus instead of filling an
        // existing one.
        GpsStatus latestGpsStatus = locationManager.getGpsStatus(null);
        // On a null result the previous snapshot is kept rather than cleared.
        if(latestGpsStatus == null)
        {
            CLog.w("GpsEnabledMonitor", "recordSatellites: gpsStatus null");
        } else
        {
            gpsStatus = latestGpsStatus;
        }
    }

    public final GpsEstimateTuple getGpsEstimate()
    {
        // With no snapshot, for example before any status event or without location permission,
        // the result is null rather than an empty estimate.
        if (gpsStatus == null) {
            return null;
        }

        ArrayList<Float> satSnrs = new ArrayList<Float>();
        Iterator<GpsSatellite> ifit = gpsStatus.getSatellites().iterator();
        while (ifit.hasNext())
        {
            GpsSatellite satellite = ifit.next();
            satSnrs.add(satellite.getSnr());
        }

        float snr1 = 0.0F;
        float snr2 = 0.0F;
        float snr3 = 0.0F;
        // With fewer than three satellites all three values stay 0, so with the default thresholds
        // the flag below is false.
        if (satSnrs.size() >= 3)
        {
            // Because the sort is in place, the list handed to the tuple is ordered strongest
            // first whenever it has three or more entries.
            Collections.sort(satSnrs, Collections.reverseOrder());
            snr1 = ((Float)satSnrs.get(0)).floatValue();
            snr2 = ((Float)satSnrs.get(1)).floatValue();
            snr3 = ((Float)satSnrs.get(2)).floatValue();
        }
        // The flag is true when the second strongest SNR reaches maxIndoorSnr or the third reaches
        // 12. With the default 18, SNRs 30, 20, 10 pass on the second value and 25, 15, 13 pass on
        // the third, while 25, 17, 11 fail.
        return new GpsEstimateTuple(clock.now(), snr2 >= maxIndoorSnr || snr3 >= 12F, satSnrs);
    }

    final void startListening() {
        // Cleared first so an estimate taken before new callbacks arrive does not reuse a snapshot
        // from an earlier session.
        clearSatellites();
        // 0 is PackageManager.PERMISSION_GRANTED; without the permission no listener is added and
        // getGpsEstimate keeps returning null.
        if(ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            locationManager.addGpsStatusListener(this);
        }
    }

    final void stopListening() {
        locationManager.removeGpsStatusListener(this);
    }

    final void clearSatellites() {
        gpsStatus = null;
    }

    public final boolean isMockLocationEnabled() {
        boolean flag = false;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String secureString = Settings.Secure.getString(contentResolver, "mock_location");
            // Any value other than "0" counts as enabled; a missing setting returns null, the
            // resulting exception is caught, and the method reports false.
            flag = !secureString.equals("0");
        } catch(Exception exception) {
            CLog.e("GpsEnabledMonitor", "isMockLocationEnabled", exception);
        }
        return flag;
    }
}
