/*
 * Drives the GPS receiver for drive detection. It starts and stops GPS location updates and runs
 * short GPS bursts on request. While the recording level is HIGH it runs a duty cycle that turns
 * the GPS on and off. The three handler tasks and the listeners read and write its package fields
 * directly; these include active, gpsSampleCount and lastEstimate. Requests and removals of
 * updates are posted to the handler, and the class also checks providers and permissions, raises
 * warning notifications, records fraud events and broadcasts received locations.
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
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.service.FraudTuple.FraudEvent;
import com.google.gson.Gson;

import java.lang.reflect.Type;

public final class GpsLocationController extends DriveDetectorBase {
    private static final String TAG = "GpsLocationController";

    final LocationManager locationManager;
    final BatteryMonitorReceiver batteryState;
    /**
     * Starts at 0, so the interval check in requestGpsBurst passes for the first burst whenever
     * clock.now() is at least burstIntervalMs.
     */
    private long lastBurstTime = 0;
    final GpsEnabledMonitor gpsEstimator;

    boolean gpsProviderEnabled = false;
    /**
     * Counts accepted fixes since the last startGps; the duty-cycle and burst tasks treat a
     * positive value as having a fix.
     */
    int gpsSampleCount = 0;
    long lastSampleTime;
    int resetCount;

    // settings
    long minTimeMs = 0;
    /**
     * The minimum time and distance are passed to both the GPS and the passive update requests.
     */
    float minDistanceMeters = 0;

    // GPS duty cycle: the GPS stays on for gpsOnDurationMs, then off for gpsOffDurationMs.
    // gpsStartTimeoutMs is the delay before the first duty cycle step once the GPS is started.
    long gpsOnDurationMs;
    long gpsOffDurationMs;
    long gpsStartTimeoutMs;

    // total duration of a GPS burst
    long gpsCheckDurationMs;

    // minimum time between two GPS bursts
    long burstIntervalMs;

    // delay of the second burst step: burst duration minus the "on" window
    long burstRemainderMs;

    /**
     * Registered for GPS updates by startGps and removed by stopGps.
     */
    final LocationListener gpsListener = new GpsLocationListener(this);

    // Used for the passive provider.
    final LocationListener networkListener = new NetworkLocationListener(this);

    boolean dutyCycleWhileDriving = false;
    // contains last time at which a location was seen so that duplicates can be weeded out.
    long lastLocationTime = -1;
    /**
     * Set and cleared only by the passive starter and stopper tasks, and only after their
     * permission check passes.
     */
    boolean passiveListening = false;
    GpsEstimateTuple lastEstimate;
    /**
     * Changed only through setGpsOn from checkLocationProviders; requestGpsBurst refuses bursts
     * while it is false.
     */
    boolean gpsOn = true; // initializing optimistically

    /**
     * While false, startGps requests no updates and bursts are rejected.
     */
    boolean validCountry = true;

    public GpsLocationController(Context context, Handler handler,
            SyncedClock clock, SharedPreferences preferences,
            BatteryMonitorReceiver batteryState,
            DriveWellNotificationManager notificationManager, FilterEngineIF filterEngine, Gson gson) {
        super(context, handler, clock, filterEngine, gson, notificationManager);
        this.batteryState = batteryState;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gpsEstimator = new GpsEnabledMonitor(context, handler, clock, preferences, notificationManager, locationManager, filterEngine, gson);
        // gpsEstimator must already exist here, because initialize also calls its initialize.
        initialize();
    }

    @Override
    public void initialize() {
        minTimeMs = DriveWellConfiguration.getLongPref(preferences, 0L, "gps_min_time_ms", "0");
        minDistanceMeters = DriveWellConfiguration.getFloatPref(preferences, 0.0F, "gps_min_distance_meters", "0");
        gpsOnDurationMs = DriveWellConfiguration.getLongPref(preferences, 10000L, "gps_on_duty_cycle_msec", "10000"); // 10s for gathering satellites
        gpsOffDurationMs = DriveWellConfiguration.getLongPref(preferences, 50000L, "gps_off_duty_cycle_msec", "50000"); // 50s for saving battery
        gpsStartTimeoutMs = DriveWellConfiguration.getLongPref(preferences, 45000L, "gps_start_timeout_msec", "45000");
        gpsCheckDurationMs = DriveWellConfiguration.getLongPref(preferences, 30000L, "drive_detector_startmonitor_gps_checkdur", "30000");
        // Read as an int preference and widened to long.
        burstIntervalMs = DriveWellConfiguration.getIntPref(preferences, 120000, "drive_detector_startmonitor_timeout_key", "120000");

        // Defaults give 30000 - 10000 = 20000 ms. If the check duration is not longer than the on
        // window, for example 10000 - 10000 = 0, the value falls back to 1000 ms so step two still
        // gets a positive delay.
        burstRemainderMs = gpsCheckDurationMs - gpsOnDurationMs;
        if (burstRemainderMs <= 0) {
            CLog.e(TAG, "GPS_BURST_REMAINDER_MS cannot be negative: duration="+gpsCheckDurationMs+" on="+gpsOnDurationMs);
            burstRemainderMs = 1*1000;
        }
        gpsEstimator.initialize();
    }

    /**
     * Checks these guards in order: GPS already active, battery says not to record, too soon after
     * the last burst, invalid country, airplane mode, GPS off. Only after all pass does it start
     * the GPS and schedule step one after gpsOnDurationMs.
     */
    public void requestGpsBurst() {
        if (active) {
            CLog.i(TAG, "rejecting GPS burst request because it is already active");
            return;
        }
        if (!batteryState.shouldRecord()) {
            CLog.i(TAG, "rejecting GPS burst request because battery level too low " + "level=" + batteryState.getBatteryLevel() + " charging=" + batteryState.isPlugged());
            return;
        }
        // lastBurstTime is stamped when a burst finishes, so with the default 120000 ms interval,
        // a request 90000 ms after the previous burst ended is refused.
        long timeSinceLastBurst = clock.now() - lastBurstTime;
        if (timeSinceLastBurst < burstIntervalMs) {
            CLog.i(TAG, "rejecting GPS burst request because we did one too recently");
            return;
        }
        if (!validCountry) {
            CLog.i(TAG, "rejecting GPS burst request not in valid country");
            return;
        }
        if (AbstractDriveDetector.isAirplaneModeOn(context)) {
            CLog.i(TAG, "rejecting GPS burst request: airplane mode on");
            return;
        }
        if (!isGpsOn()) {
            CLog.i(TAG, "rejecting GPS burst request because GPS off");
            return;
        }

        startGps();

        CLog.i(TAG, "requested GPS Burst");

        handler.sendEmptyMessage(9004);

        // remove any pending first step
        handler.removeCallbacks(burstStepOneTask);

        // Step one
        handler.postDelayed(burstStepOneTask, gpsOnDurationMs);
    }

    public boolean isGpsActive() {
        return active;
    }

    /**
     * Called by both burst steps. It publishes the last estimate to the filter engine and stamps
     * lastBurstTime. It then leaves the GPS on only at HIGH recording level, where the duty cycle
     * owns it.
     */
    void finishGpsBurst() {
        pushEstimate(lastEstimate);
        lastBurstTime = clock.now();

        if (recordingLevel == RecordingLevel.HIGH) {
            startGps();
        } else {
            stopGps();
        }

        handler.sendEmptyMessage(9000);
    }

    @Override
    public void setRecordingLevel(RecordingLevel recordingLevel) {
        // The superclass call updates this.recordingLevel, which the branch below reads.
        super.setRecordingLevel(recordingLevel);
        gpsEstimator.setRecordingLevel(recordingLevel);

        // Every level change clears duty cycling while driving.
        dutyCycleWhileDriving = false;

        // At HIGH it checks providers, reports a mock location provider and starts the GPS. The
        // first duty-cycle step runs after gpsStartTimeoutMs; removing first keeps only one
        // pending copy.
        if (this.recordingLevel == RecordingLevel.HIGH) {
            checkLocationProviders();
            if (gpsEstimator.isMockLocationEnabled()) {
                pushFraudEvent(FraudEvent.MOCK_LOCATION_PROVIDER);
            }
            resetCount = 0;
            startGps();

            handler.removeCallbacks(dutyCycleTask);
            handler.postDelayed(dutyCycleTask, gpsStartTimeoutMs);
        } else {
            stopGps();
        }
    }

    /**
     * Acts only while the GPS is active and the value actually changes. True stops the GPS now and
     * false starts it. Either way the duty cycle restarts after gpsStartTimeoutMs, and its next
     * run turns a stopped GPS back on.
     */
    public void setDutyCycleWhileDriving(boolean dutyCycleWhileDriving) {
        if (!active) {
            CLog.i(TAG, "Ignoring setDutyCycleWhileDriving=" + dutyCycleWhileDriving + " because not driving");
            return;
        }
        if (this.dutyCycleWhileDriving == dutyCycleWhileDriving) {
            CLog.i(TAG, "Ignoring setDutyCycleWhileDriving because already in desired state=" + dutyCycleWhileDriving);
            return;
        }
        this.dutyCycleWhileDriving = dutyCycleWhileDriving;

        // if set to false, then turn on GPS now
        // else turn off now

        if (dutyCycleWhileDriving) {
            stopGps();
        } else {
            startGps();
        }

        // restart duty cycler
        handler.removeCallbacks(dutyCycleTask);
        handler.postDelayed(dutyCycleTask, gpsStartTimeoutMs);

        CLog.i(TAG, "setDutyCycleWhileDriving " + dutyCycleWhileDriving);
    }

    /**
     * A missing estimate counts as not likely.
     */
    boolean isEstimateLikely(GpsEstimateTuple estimate) {
        if (estimate == null)
            return false;
        return estimate.isLikely;
    }

    final Runnable dutyCycleTask = new DutyCycleTask(this);

    final Runnable burstStepOneTask = new GpsBurstStepOne(this);

    final Runnable burstStepTwoTask = new GpsBurstStepTwo(this);

    /**
     * Trusts lastEstimate only if its ts lies within the last 3 minutes (180000 ms). For example,
     * an estimate 200000 ms old, or no estimate at all, yields true whatever isLikely says.
     */
    boolean hasLikelyEstimate() {
        if (lastEstimate != null) {
            if (lastEstimate.ts >= clock.now() - 3 * 60 * 1000) {
                return lastEstimate.isLikely;
            }
        }

        return true; // we know nothing, so just say we're good
    }

    /**
     * Always clears satellites and the sample count, even when already active. Updates are
     * requested and active set only when inactive, in a valid country and with fine-location
     * permission; true is returned only then.
     */
    boolean startGps() {
        boolean result = false;

        gpsEstimator.clearSatellites();
        gpsSampleCount = 0;

        if (!active) {
            if (!validCountry) {
                CLog.i(TAG, "not resuming because not invalid country");
            } else {
                LocationListener locationListener = gpsListener;
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // the location updates are requested on the handler's looper
                    handler.sendEmptyMessage(9004);
                    handler.post(new GpsUpdateRequester(this, locationListener));

                    pushFraudEvent(FraudEvent.GPS_START);

                    // active is set right away, before the posted request has actually run.
                    active = true;
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Acts only while active. Without permission, active stays true and false is returned.
     */
    boolean stopGps() {
        boolean result = false;

        if (active) {
            LocationListener locationListener = gpsListener;
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // the location updates are removed on the handler's looper
                handler.sendEmptyMessage(9004);
                handler.post(new GpsUpdateRemover(this, locationListener));

                pushFraudEvent(FraudEvent.GPS_STOP);

                active = false;
                result = true;
            } else {
                CLog.w(TAG, "not pausing because we don't have location service permission");
            }
        }
        return result;
    }

    /**
     * Registers the network listener on the passive provider through a posted task and starts the
     * estimator listening. Nothing happens once passiveListening is true.
     */
    void startPassiveListener() {
        if (!passiveListening) {
            LocationListener locationListener = networkListener;
            handler.post(new PassiveListenerStarter(this, locationListener));
            gpsEstimator.startListening();
        }
    }

    /**
     * Heartbeat check: starts the passive listener if it is not running, for example because the
     * location permission was granted after the service started.
     */
    void refresh() {
        if (!passiveListening) {
            startPassiveListener();
        }
    }

    /**
     * Posts the removal and stops the estimator regardless of passiveListening.
     */
    void stopPassiveListener() {
        LocationListener locationListener = networkListener;
        handler.post(new PassiveListenerStopper(this, locationListener));
        gpsEstimator.stopListening();
    }

    /**
     * Drops a location whose timestamp equals the last one seen, so one fix delivered to both the
     * GPS and passive listeners is broadcast once. For example, a second fix with the same time T
     * returns false.
     */
    boolean handleLocation(Location location) {
        boolean result = false;
        if (lastLocationTime != location.getTime()) {
            lastLocationTime = location.getTime();
            broadcastLocation(location);
            result = true;
        }
        return result;
    }

    void broadcastLocation(Location location) {
        // The action name is qualified for this app through IntentResolver, and the Location
        // travels as a parcelable extra.
        Intent intent = new Intent(IntentResolver.qualifyAction(context, "action.LOCATION_RECEIVED"));
        intent.putExtra("extra.LOCATION_DATA", location);
        context.sendBroadcast(intent);
    }

    /*
     * Returns the best location found by the location manager if available otherwise returns null.
     * Not thread safe.
     */
    protected Location getBestRecentLocation() {
        Location bestResult = null;

        // The runtime permission check is needed only from Android M; earlier versions grant
        // permissions at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                CLog.w(TAG, "getBestRecentLocation: permission failure");
                return null;
            }
        }

        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location netLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // If only one of the two locations exists, use it.
        if (gpsLocation != null && netLocation == null) {
            bestResult = gpsLocation;
        } else if (netLocation != null && gpsLocation == null) {
            bestResult = netLocation;
        } else if (netLocation != null) {
            // Both exist: the network location is used only if it is newer than the GPS location
            // by more than 5 minutes (accuracy under 100 m) or by more than 30 minutes otherwise.

            long timeDelta = netLocation.getTime() - gpsLocation.getTime();

            boolean isNetLocationMoreAccurate = (netLocation.getAccuracy() < 100.0);
            // Example: a network fix 10 minutes newer with 50 m accuracy wins. At 150 m accuracy
            // the GPS fix is kept, since 10 minutes is under 30.
            if ((isNetLocationMoreAccurate && timeDelta > 300000L) || (!isNetLocationMoreAccurate && timeDelta > 1800000L)) {
                // network location is much more recent, use it
                bestResult = netLocation;
            } else {
                // fall back to GPS location
                bestResult = gpsLocation;
            }
        }

        // When neither provider has a last known location, null is returned.
        return bestResult;
    }

    /**
     * Returns true only when the permission is granted and the provider is enabled. With
     * permission, the permission type goes through sendWarningNotificationWithoutExtra, and so
     * does the provider's type when it is enabled. Otherwise the provider's type goes through
     * sendWarningNotification. Without permission, only the permission type goes through
     * sendWarningNotification.
     */
    private boolean checkLocationProvider(String provider, String locationPermission, ServiceNotificationType serviceNotificationType) {
        boolean allSystemsGo = false;

        boolean enabled = locationManager.isProviderEnabled(provider);

        final boolean permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = (context.checkSelfPermission(locationPermission) == PackageManager.PERMISSION_GRANTED);
        } else {
            // Before M, location permission counts as granted.
            permission = true;
        }

        if (permission) {
            tupleStore.sendWarningNotificationWithoutExtra(ServiceNotificationType.GPS_PERMISSION);

            if (enabled) {
                tupleStore.sendWarningNotificationWithoutExtra(serviceNotificationType);
                allSystemsGo = true;
            } else {
                CLog.i(TAG, "checkLocationProviders displaying notification for " + provider + " enabled=" + enabled + " permission=" + permission);
                tupleStore.sendWarningNotification(serviceNotificationType, null);
            }
        } else {
            CLog.i(TAG, "checkLocationProviders displaying notification for " + provider + " enabled=" + enabled + " permission=" + permission);
            tupleStore.sendWarningNotification(ServiceNotificationType.GPS_PERMISSION, null);
        }

        return allSystemsGo;
    }

    /**
     * The network check only chooses the location-services fraud event; the GPS check decides
     * gpsOn.
     */
    public void checkLocationProviders() {
        boolean status = checkLocationProvider(LocationManager.NETWORK_PROVIDER, Manifest.permission.ACCESS_COARSE_LOCATION, ServiceNotificationType.NETLOC);

        pushFraudEvent(status ? FraudEvent.LOCATION_SERVICES_ON : FraudEvent.LOCATION_SERVICES_OFF);

        status = checkLocationProvider(LocationManager.GPS_PROVIDER, Manifest.permission.ACCESS_FINE_LOCATION, ServiceNotificationType.GPS);

        setGpsOn(status);
    }

    /**
     * A fraud event is recorded only on a change, so repeated checks with the same status add
     * nothing.
     */
    private void setGpsOn(boolean gpsOn) {
        if (this.gpsOn != gpsOn) {
            this.gpsOn = gpsOn;
            pushFraudEvent(gpsOn ? FraudEvent.GPS_ON : FraudEvent.GPS_OFF);
        }
    }

    public boolean isGpsOn() {
        return gpsOn;
    }

    public void setValidCountry(boolean isValid) {
        CLog.i(TAG, "setIsValidCountry " + isValid);
        this.validCountry = isValid;
    }

    /**
     * Null estimates are skipped; others are serialized with the tuple type and pushed to the
     * filter engine under "gps_estimate".
     */
    private void pushEstimate(GpsEstimateTuple est) {
        if (est != null) {
            Type t = new GpsEstimateTypeToken(this).getType();
            String jsonEstimate = gson.toJson(est, t);
            filterEngine.pushJSON("gps_estimate", jsonEstimate);
        }
    }
}
