package com.talvario.drivewell.service;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.common.NetworkResultStatus;
import com.talvario.drivewell.common.SVRAlert;
import com.talvario.drivewell.service.FraudTuple.FraudEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stolen vehicle recovery: while enabled (svr_enabled), scans for the advertisement of a tag
 * reported stolen. When one is seen, takes a GPS fix (or, after svr_location_timeout, the best
 * known location) and sends a stolen vehicle alert with it through the PriorityNetworkThread. The
 * same tag is not reported again within svr_suppress_period.
 */
final class LocationTracker extends DriveDetectorBase implements LocationListener, ScanResultListener {
    static final String TAG = "SVRManager";

    final DriveWellConfiguration config;
    final LocationManager locationManager;

    /** Legacy (before API 21) scan callback; cleared by BtResumeTask once the scan stops. */
    BluetoothAdapter.LeScanCallback scanCallback;
    /**
     * Created once so that handler.removeCallbacks can match them by identity. A fresh instance
     * per post could not be cancelled.
     */
    final Runnable pauseRunnable = new BtPauseTask(this);
    final Runnable resumeRunnable = new BtResumeTask(this);
    final Runnable timeoutRunnable = new LocationTimeoutTask(this);
    /** True while a scan is kept running. */
    boolean running = false;
    private Bt5Scanner scanner;

    boolean enabled;
    long locationTimeoutMs;
    long suppressPeriodMs;

    /** Last alert time per tag mac. */
    final Map<String, Long> lastAlertTimes = new HashMap<String, Long>();
    /** The alert waiting for its location, or null. */
    SVRAlert locatingAlert;
    /** Alerts waiting to be sent; shared with the PriorityNetworkThread, guarded by itself. */
    final List<SVRAlert> pendingAlerts = new ArrayList<SVRAlert>();

    LocationTracker(Context context, Handler handler, SyncedClock clock, FilterEngineIF filterEngine, Gson gson,
                    DriveWellNotificationManager notificationManager, DriveWellConfiguration config) {
        super(context, handler, clock, filterEngine, gson, notificationManager);
        this.config = config;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        initialize();
    }

    /**
     * Rereads the settings and starts or stops the scan to match them.
     */
    @Override
    public final synchronized void initialize() {
        enabled = preferences.getBoolean("svr_enabled", false);
        locationTimeoutMs = DriveWellConfiguration.getLongPref(preferences, 120000L, "svr_location_timeout", "120000");
        suppressPeriodMs = DriveWellConfiguration.getLongPref(preferences, 300000L, "svr_suppress_period", "300000");
        // Stopping first makes refresh see running false and start a new scan with the current tag
        // pattern. Otherwise an active scan would keep the old one.
        if (running) {
            // restart with the current tag pattern
            stopScan();
        }
        refresh();
    }

    /**
     * Keeps a scan running while enabled, Bluetooth is on and location permission is granted, and
     * stops it otherwise.
     */
    final synchronized void refresh() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean permitted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // The adapter is null on devices without Bluetooth.
        boolean shouldRun = enabled && permitted && adapter != null && adapter.isEnabled();
        if (shouldRun && !running) {
            startScan();
        } else if (!shouldRun && running) {
            stopScan();
        }
    }

    private void startScan() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new LegacyScanCallback(this, config.getSvrUUIDByte());
            running = true;
            // Removing before posting means a repeated start never leaves two resume tasks queued.
            handler.removeCallbacks(resumeRunnable);
            handler.post(resumeRunnable);
        } else {
            scanner = new Bt5Scanner(
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(),
                    config.getSVRTagCode(), config.getSVRTagByte(), new ModernScanCallback(this), context);
            // Stays false when the scanner fails to start, so the next refresh tries again.
            running = scanner.startScan();
        }
        CLog.i(TAG, "start scan running=" + running);
    }

    private void stopScan() {
        // Cleared first, so running is false even if stopping the scan throws.
        running = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            handler.removeCallbacks(pauseRunnable);
            handler.removeCallbacks(resumeRunnable);
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // stopLeScan is skipped while Bluetooth is off. Any exception is only logged, and
                // the callback is dropped regardless.
                if (adapter != null && adapter.isEnabled() && scanCallback != null) {
                    adapter.stopLeScan(scanCallback);
                }
            } catch (Exception e) {
                CLog.e(TAG, "stopScan", e);
            }
            scanCallback = null;
        } else if (scanner != null) {
            scanner.stopScan();
            scanner = null;
        }
        CLog.i(TAG, "stop scan");
    }

    /**
     * A stolen tag was seen: unless it was reported within the suppress period, start an alert
     * and ask for a GPS fix, with a timeout.
     */
    @Override
    public final synchronized void onDeviceFound(BluetoothDevice device, byte[] scanRecord) {
        String mac = device.getAddress();
        long now = clock.now();
        Long last = lastAlertTimes.get(mac);
        // Suppression is per tag mac, and a first sighting always passes. With the default 300000
        // ms, a tag seen at t is ignored at t+200 s and alerts again from t+300 s.
        if (last != null && now - last < suppressPeriodMs) {
            return;
        }
        // Only one alert is located at a time. A different tag seen meanwhile is skipped without
        // recording its time, so its next sighting can still alert.
        if (locatingAlert != null) {
            CLog.i(TAG, "already locating " + locatingAlert.getAddress() + ", skipping " + mac);
            return;
        }
        // Recorded before locating, so repeated advertisements of the same tag during the fix are
        // suppressed.
        lastAlertTimes.put(mac, now);
        locatingAlert = new SVRAlert(now, mac);
        CLog.i(TAG, "found " + mac);
        pushFraudTuple(new FraudTuple(FraudEvent.SVR_FOUND, mac, clock));
        handler.post(new GpsStartTask(this, locationManager, this));
        handler.removeCallbacks(timeoutRunnable);
        // Any earlier timeout is replaced, so only the current alert's timeout is pending.
        handler.postDelayed(timeoutRunnable, locationTimeoutMs);
    }

    @Override
    public final synchronized void onLocationChanged(Location location) {
        // A fix with latitude or longitude exactly 0.0 is discarded. The timeout stays armed, and
        // GPS keeps running for a better sample.
        if (location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
            CLog.i(TAG, "Dropping questionable location sample " + location);
            return;
        }
        // Cancelled so the timeout does not later stop GPS again or send the best known location.
        handler.removeCallbacks(timeoutRunnable);
        handler.post(new GpsStopTask(this, locationManager, this));
        // Null when a late fix arrives after the timeout has already queued the alert.
        if (locatingAlert != null) {
            locatingAlert.setLocation(location);
            queueAlert(locatingAlert);
            locatingAlert = null;
        }
    }

    /**
     * No GPS fix in time: send the alert with the best known location, if any.
     */
    final synchronized void onTimeout() {
        new GpsStopTask(this, locationManager, this).run();
        if (locatingAlert != null) {
            // This can be null when neither provider has a fix or permission is missing. The alert
            // is queued without a location rather than dropped.
            locatingAlert.setLocation(getLastKnownLocation());
            queueAlert(locatingAlert);
            locatingAlert = null;
        }
    }

    private Location getLastKnownLocation() {
        Location best = null;
        try {
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            best = gps;
            // Takes whichever of the GPS and network fixes is newer by fix time. Either one may be
            // null.
            if (net != null && (best == null || net.getTime() > best.getTime())) {
                best = net;
            }
        } catch (SecurityException e) {
            CLog.w(TAG, "getLastKnownLocation: permission failure");
        }
        return best;
    }

    private void queueAlert(SVRAlert alert) {
        CLog.i(TAG, "queue " + alert);
        synchronized (pendingAlerts) {
            pendingAlerts.add(alert);
        }
        startPriorityNetworkThread(TAG);
    }

    /**
     * Sends the waiting alerts, dropping each one that was sent. Returns true while alerts remain.
     */
    final boolean hasWork() {
        List<SVRAlert> toSend;
        synchronized (pendingAlerts) {
            // Copied under the lock so network sends run without holding it. Alerts queued during
            // the sends wait for the next call.
            toSend = new ArrayList<SVRAlert>(pendingAlerts);
        }
        for (SVRAlert alert : toSend) {
            NetworkResultStatus status = new SvrAlertTask(alert, context, preferences).execute();
            // A failed alert stays queued for the next call, and the remaining alerts are still
            // tried.
            if (status == NetworkResultStatus.SUCCESS) {
                synchronized (pendingAlerts) {
                    pendingAlerts.remove(alert);
                }
            } else {
                CLog.w(TAG, "send failed status=" + status + " " + alert);
            }
        }
        synchronized (pendingAlerts) {
            // Also counts alerts added while sending, so the caller keeps going for them.
            return !pendingAlerts.isEmpty();
        }
    }

    /**
     * LocationListener requires these callbacks; provider and status changes need no action here.
     */
    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }
}
