/*
 * Runs the telematics service. onCreate builds, in order, the clock, preferences, configuration,
 * logging, a partial wake lock, a main-thread handler, a local receiver for toast requests and the
 * filter engine, which is either native or a stub chosen by a resource flag. It then configures
 * the engine and starts the ServiceThread drive monitor. Several interface methods cast the binder
 * to ServiceBinder and delegate to it, and pushJSON calls go straight to the engine. onCreate must
 * run before any method that reads config, prefs or filterEngine. onDestroy undoes the setup and
 * shuts the engine down.
 */
package com.talvario.drivewell.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talvario.FilterEngine.FilterEngine;
import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.FilterEngine.FilterEngineStub;
import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.api.ServiceListener;
import com.talvario.drivewell.api.TelematicsManagerIF;

import java.io.File;
import java.util.List;
import java.util.Random;

public final class TelematicsManager implements TelematicsManagerIF {
    private final static String LOG = "TelematicsManager";

    /**
     * Created in onCreate. onDestroy releases it only if it is currently held.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Static, so all instances share it. It is bound to the looper of whichever thread last ran
     * onCreate, and makeToast posts to it.
     */
    private static Handler mainHandler = null;
    public static final Random random = new Random();

    /**
     * The ServiceBinder holds a reference back to this manager. Delegating methods cast this field
     * to reach its API.
     */
    private final IBinder binder = new ServiceBinder(this);

    /**
     * Null before onCreate and after onDestroy. EngineEventHandler checks for null before using
     * it.
     */
    ServiceThread driveMonitor=null;

    boolean running;
    /**
     * Starts true. ToastReceiver reads it to decide whether foreground-only toasts are shown.
     */
    boolean foreground=true;
    // true while the "no GPS for 15 minutes" warning is shown; cleared on the next GPS fix
    boolean gpsFailureActive = false;

    final ServiceListener listener;

    DriveWellConfiguration config;

    SharedPreferences prefs;

    /**
     * 5*60*1000 = 300,000 ms, which is five minutes.
     */
    long sampleIntervalMs = 5 * 60 * 1000;
    SyncedClock clock;
    FilterEngineIF filterEngine;
    DriveWellNotificationManager sensorMonitor;
    private Boolean debugFlag = false;
    /**
     * Prevents registering the toast receiver twice and unregistering one that was never
     * registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Both start at -1 so the first report always counts as a change. After that they suppress
     * repeated memory logs.
     */
    int lastMemoryPct = -1, lastTrimLevel=-1;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    final Context context;

    /**
     * The only constructor here sets this to null, so onCreate skips customizeService.
     */
    private final ServiceConfiguration serviceConfig;

    private final BroadcastReceiver toastReceiver = new ToastReceiver(this);

    /**
     this version doesn't use a ServiceConfiguration
     */
    public TelematicsManager(Context c, ServiceListener l) {
        context = c;
        serviceConfig = null;
        listener = l;
    }


    @Override
    public String getDeviceId() {
        // Needs onCreate to have run first, because config is null until then.
        return config.getDeviceID();
    }

    @Override
    public RecordingLevel getRecordingLevel() {
        return ((ServiceBinder) binder).getRecordingLevel();
    }

    @Override
    public Configuration getConfiguration() {
        return this.config;
    }

    @Override
    public IBinder getBinder() {
        return binder;
    }

    @Override
    public boolean isReady() {
        return ((ServiceBinder) binder).isReady();
    }

    @Override
    public boolean startDriveManually() {
        return ((ServiceBinder) binder).startDriveManually();
    }

    @Override
    public boolean stopDriveManually() {
        return ((ServiceBinder) binder).stopDriveManually();
    }

    @Override
    public void onCreate() {
        // The clock and preferences are created first because CLog.initialize takes both.
        clock = new SyncedClock();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        config = new DriveWellConfiguration(context);
        if (serviceConfig != null)
            config.customizeService(serviceConfig);
        CLog.initialize(clock, config.getVersion(), prefs, config.isStandalone(), context);

        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelematicsManager");

        // new Handler() binds to the looper of the thread running onCreate.
        mainHandler = new Handler();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);

        sensorMonitor = new DriveWellNotificationManager(context, config, prefs);

        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(IntentResolver.qualifyAction(context, "action.MAKE_TOAST"));
            localBroadcastManager.registerReceiver(toastReceiver, filter);
            receiverRegistered = true;
        }

        // The native engine object is built first, then the two libraries are loaded in this order
        // before any engine method is called by initialize.
        if ( context.getResources().getBoolean(ResourceIds.fe_native) ) {
            filterEngine = new FilterEngine();
            System.loadLibrary("stlport_shared");
            System.loadLibrary("filterengine");
        } else {
            CLog.w(LOG, "FilterEngine: Stub");
            filterEngine = new FilterEngineStub();
        }

        // getDir creates these private directories if they do not exist. Their paths are passed
        // with a trailing slash.
        File fileDir = context.getDir("fil", Context.MODE_PRIVATE);
        File etcDir = context.getDir("etc", Context.MODE_PRIVATE);

        // Passes 15*60 = 900 and two listeners that route the engine's duplicate and event
        // callbacks back through this manager.
        filterEngine.initialize(fileDir.getAbsolutePath() + "/", etcDir.getAbsolutePath() + "/",
                15*60,

                new DuplicateEngineListener(this),

                new EngineEventHandler(this),

                config.isReleaseMode());

        if (config.getActiveDriveDetector() == DriveDetectorType.FE) {
        }

        // Configuration runs after initialize. The drive monitor starts only after the engine is
        // initialized and configured.
        configureFilterEngine();

        Log.i(LOG, "created filter engine");

        driveMonitor = new ServiceThread(this, context);
        driveMonitor.start();

        Log.i(LOG, "initialize() finished, filterEngine=" + (filterEngine == null?"null":"not null"));
    }

    final void configureFilterEngine() {
        // sensorManager must be available
        final SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        // The gyroscope is reported present if the sensor list holds at least one entry.
        // Magnetometer and pressure recording come from preferences, with configuration defaults
        // when unset.
        final List<Sensor> mDevList = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
        final boolean hasGyroscope = mDevList != null && mDevList.size() > 0;

        filterEngine.configure(
                hasGyroscope,
                prefs.getBoolean("sensor_mag_enabled", DriveWellConfiguration.PREF_RECORD_MAGNETOMETER_DEFAULT),
                prefs.getBoolean("sensor_pressure_enabled", DriveWellConfiguration.PREF_RECORD_PRESSURE_DEFAULT),
                false,
                config.isRawRecordModeEnabled(),
                "",
                -1 );
    }


    @Override
    public int pushJSON(String key, String value) {
        return filterEngine.pushJSON(key, value);
    }

    @Override
    public int pushJSONListEntry(String key, String value) {
        return filterEngine.pushJSONListEntry(key, value);
    }

    @Override
    public void onDestroy() {
        CLog.i(LOG, "onDestroy start");

        // Releases the wake lock only if it is held, since releasing an unheld wake lock throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (driveMonitor!=null) {
            // The drive monitor is stopped before the engine shuts down.
            driveMonitor.destroy();
            driveMonitor.quit();
            driveMonitor=null;
        }

        if (receiverRegistered) {
            localBroadcastManager.unregisterReceiver(toastReceiver);
            receiverRegistered = false;
        }

        int result = filterEngine.shutdownEngine();
        // Engine-backed calls such as pushJSON are valid only between onCreate and onDestroy.
        filterEngine = null;

        // This still works after teardown because it uses only config and mainHandler.
        makeToast("Stopped Driving Monitor", false);
        CLog.i(LOG, "onDestroy finished FIL=" + result);
    }

    /**
     return non-null string if changed since last request
     */
    final String getMemorySummary() {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            long MEGABYTE = 1024L * 1024L;
            // Truncates to a whole percent. For example, 1.5 GB free of 4 GB gives 37.5, which
            // becomes 37.
            int pct = (int) (((float) mi.availMem / (float) mi.totalMem) * 100);

            // Returns null when the percentage matches the previous call, so only changes are
            // reported.
            if (pct == lastMemoryPct) {
                return null;
            }
            lastMemoryPct = pct;

            // Sizes are shown in whole megabytes by integer division.
            return " avail=" + mi.availMem / MEGABYTE
                    + " lowMemory=" + mi.lowMemory
                    + " threshold=" + mi.threshold / MEGABYTE
                    + " totalMem=" + mi.totalMem / MEGABYTE
                    + " pct=" + pct;
        }
        catch (Exception e) {
            CLog.e(LOG, "getMemorySummary", e);
            return null;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // A level equal to the previous one is ignored, so repeated callbacks log once.
        if (level == lastTrimLevel) return;
        lastTrimLevel = level;

        // May be null when memory is unchanged or lookup failed, and the log lines then end in
        // "null".
        String memory = getMemorySummary();

        switch (level) {
        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            CLog.i(LOG, "onTrimMemory TRIM_MEMORY_RUNNING_MODERATE" + memory);
            break;
        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            CLog.i(LOG, "onTrimMemory TRIM_MEMORY_RUNNING_LOW" + memory);
            break;
        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
            CLog.i(LOG, "onTrimMemory TRIM_MEMORY_RUNNING_CRITICAL" + memory);
            break;
        // Background trimming is the one listed level that is not logged.
        case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            break;
        case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
            CLog.i(LOG, "onTrimMemory TRIM_MEMORY_UI_HIDDEN" + memory);
            break;
        case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
            CLog.i(LOG, "onTrimMemory TRIM_MEMORY_COMPLETE" + memory);
            break;
        case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            CLog.i(LOG, "onTrimMemory TRIM_MEMORY_MODERATE" + memory);
            break;
        default:
            CLog.w(LOG, "onTrimMemory unknown level=" + level);
        }
    }

    @Override
    public void onStartCommand(Intent i, int j, int n) {
    }

    protected void makeToast(final String s, boolean overrideDevMode) {
        CLog.i(LOG, "makeToast " + s);
        // send back to UI
            if (config.canShowToasts() || overrideDevMode) {
                mainHandler.post(new ToastRunnable(this, s));
        };
    }

    @Override
    public boolean forceConfigRefresh() {
        return ((ServiceBinder) binder).forceConfigRefresh();
    }
}
