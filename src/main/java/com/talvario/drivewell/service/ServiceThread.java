/*
 * Background HandlerThread that, once its looper is ready, builds the service components in
 * dependency order. It also restores a drive already in progress, registers broadcast receivers
 * and a settings observer on its own handler, and schedules periodic handler messages. The current
 * recording level lives in recordingLevel. applyRecordingLevel pushes that level to the wake lock,
 * the filter engine rate and every listener, and updateServiceState turns it into the ServiceState
 * reported to the manager's listener. Manual start/stop and the stop on entering standby are sent
 * as START_STOP_CHANGE broadcasts rather than by changing the level directly. The standby end time
 * is kept in shared prefs, so it is shared with every reader of the manager's prefs.
 */
package com.talvario.drivewell.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;

import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.DriveStartStopMethod;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.PendingTripsState;
import com.talvario.drivewell.api.RecordingLevel;
import com.talvario.drivewell.api.ServiceNotificationType;
import com.talvario.drivewell.api.ServiceState;
import com.talvario.drivewell.api.TagSummary;
import com.talvario.drivewell.api.TripSummary;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.service.FraudTuple.FraudEvent;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * background service thread that owns the service components, listens to system and app broadcasts and triggers drive
 * start/stop actions
 */
final class ServiceThread extends HandlerThread {
	// / name/tag of the drive monitor thread
	static final String TAG = "ServiceThread";

	/**
	 * Created in onLooperPrepared on this thread's looper and passed to most components, so their
	 * callbacks run on this thread; null until then.
	 */
	Handler handler;

	/**
	 * The owning manager; it supplies the clock, prefs, config, filter engine, sensor monitor,
	 * wake lock and listener used by every component.
	 */
	final TelematicsManager service;
	// internal var keeping track of the state of the service
	RecordingLevel recordingLevel = RecordingLevel.LOW;
	// true if the current drive was manually started
	boolean isManuallyStartedDrive = false;
	// true if an api key is stored or the service runs standalone
	boolean isPasscoded = false;
	// true if the service is up and running
	boolean isReady = false;
	// true if the service is enabled at the moment, not used
	boolean isEnabled = true;
	// the local timestamp when the last drive started, in milliseconds
	long driveStartTime = 0;
	// boolean to remember if the receiver was registered
	private boolean isReceiverRegistered = false;
	// the settings observer, kept so that it can be unregistered
	private PowerSaveObserver powerSaveObserver;

	// The configuration store
	private ApiConfig settingsStore;
	// Listener of the configuration store
	ConnectionManager notifier;
	// The pending drive list
	DriveManager tripManager;
	// The upload thread
	private PriorityNetworkThread uploadWorker;
	// The LocationRequester
	GpsLocationController recordingManager;
	// The user activity listener
	UserActivityController userActivityMonitor;
	// The driving detector
	AbstractDriveDetector driveDetector;
	// Tag and drive manager
	BtController tagDetector;
	// The passive network polling listener
	NetworkPinger recordingListener;
	// The data store
	private TagStatusManager dataStore;
	// Monitors the system broadcasts and takes appropriate actions
	BroadcastReceiver receiver = new ServiceIntentReceiver(this);
	// Watchdog
	PriorityWorkChecker watchdog;
	// Tracks the battery status
	BatteryMonitorReceiver batteryMonitor;
	// Controls wifi scanning
	WifiScanner wakeLockManager;
	// the GSON parser
	private Gson gson;
	// Controls network location capture
	LocationTracker locationTracker;
	// Live tracking
	LiveTrackingManager syncManager;

	// The current service state
	ServiceState serviceState = null;
	// android context
	final Context context;

	/**
	 * ServiceThread constructor
	 */
	protected ServiceThread(TelematicsManager service, Context context) {
		// Names the thread after TAG; onLooperPrepared renames it once it is running.
		super(TAG);

		this.service = service;
		this.context = context;

		// init builds nothing; all components are created in onLooperPrepared. Until start() has
		// run and the looper is prepared, the handler and component fields stay null.
		init();
	}

	public final List<TagSummary> getTagSummaryList() {
		// Null unless the TAG or OFF detector path in reinitializeDrivingDetector created a
		// BtController.
		if (this.tagDetector == null)
			return null;

		return this.tagDetector.getTagSummaries();
	}

	public final String getConnectedTagMacAddress() {
		if (this.tagDetector == null)
			return null;

		return this.tagDetector.getConnectedMac();
	}

	public final void setStandbyMinutes(int standbyMinutes) {
		// Logs the requested duration; zero or a negative value ends standby in the else branch
		// below.
		CLog.i(TAG, "setStandbyMinutes duration=" + standbyMinutes);
		StandbyTuple standbyTuple = null;
		if (standbyMinutes > 0) {
			// The long literal keeps the multiply in long arithmetic; as an int it would overflow
			// above about 35,791 minutes. Example: 30 minutes at now = 1,000,000 ms stores
			// 1,000,000 + 1,800,000 = 2,800,000.
			final long standbyEndTimeMs = 60000L * standbyMinutes + this.service.clock.now();
			this.service.prefs.edit().putLong("com.talvario.drivewell.PREF_STANDBY_END_TIME", standbyEndTimeMs).apply();
			standbyTuple = new StandbyTuple(FraudEvent.STANDBY_ON, "manual", standbyEndTimeMs, this.service.clock);
			// A drive in progress is stopped through the usual START_STOP_CHANGE broadcast, tagged
			// STANDBY rather than MANUAL.
			if (this.recordingLevel == RecordingLevel.HIGH) {
				broadcastStartStop(RecordingLevel.LOW, DriveStartStopMethod.STANDBY);
			}
			// Only the config flag changes here; the detectors are not rebuilt by this method.
			this.service.config.setDriveDetectionActive(false);
			if (!this.service.config.isServiceForeground()) {
				this.service.sensorMonitor.sendWarningNotificationWithInt(ServiceNotificationType.STANDBY_MODE, standbyMinutes);
			}
		} else {
			// Only a stored end time produces a STANDBY_OFF tuple and a notification. Calling with
			// 0 outside standby just turns detection back on.
			if (this.service.prefs.contains("com.talvario.drivewell.PREF_STANDBY_END_TIME")) {
				this.service.prefs.edit().remove("com.talvario.drivewell.PREF_STANDBY_END_TIME").apply();
				standbyTuple = new StandbyTuple(FraudEvent.STANDBY_OFF, "manual", null, this.service.clock);
				this.service.sensorMonitor.sendWarningNotificationWithoutExtra(ServiceNotificationType.STANDBY_MODE);
			}
			this.service.config.setDriveDetectionActive(true);
		}

		// The tuple is null when ending a standby that was not active. Otherwise this needs
		// tripManager, so it relies on onLooperPrepared having run.
		if (standbyTuple != null) {
			this.tripManager.addStandbyTuple(standbyTuple);
		}
		// Any stored end time makes the state STANDBY, which overrides the other states in
		// updateServiceState.
		updateServiceState();
	}

	// return time in millis, or 0 if no standby is active
	public final long getStandbyEndTime() {
		// Expiry is checked on read, so an end time already in the past is cleared before the
		// value is returned.
		checkStandbyExpiry();
		return this.service.prefs.getLong("com.talvario.drivewell.PREF_STANDBY_END_TIME", 0);
	}

	public final boolean isBatteryOkToRecordDrive() {
		// Reports true while the battery monitor has not been built yet.
		if (this.batteryMonitor == null)
			return true;

		return this.batteryMonitor.shouldRecord();
	}

	/**
	 * Synchronized on this thread object, so two callers cannot both see the expired key and each
	 * log a STANDBY_OFF tuple.
	 */
	synchronized final void checkStandbyExpiry() {
		// The comparison is strict, so standby is still active at exactly the end time. Example:
		// an end of 2,800,000 exits at now = 2,800,001.
		if (this.service.prefs.contains("com.talvario.drivewell.PREF_STANDBY_END_TIME")
				&& this.service.clock.now() > this.service.prefs.getLong("com.talvario.drivewell.PREF_STANDBY_END_TIME", 0)) {
			CLog.i(TAG, "exiting standby mode");
			this.service.prefs.edit().remove("com.talvario.drivewell.PREF_STANDBY_END_TIME").apply();
			// Marked "automatic" to tell it apart from the "manual" tuples written by
			// setStandbyMinutes.
			this.tripManager.addStandbyTuple(new StandbyTuple(FraudEvent.STANDBY_OFF, "automatic", null,
					this.service.clock));
			this.service.config.setDriveDetectionActive(true);
			updateServiceState();
			this.service.sensorMonitor.sendWarningNotificationWithoutExtra(ServiceNotificationType.STANDBY_MODE);
		}
	}

	/**
	 * See {@link DriveManager#getTripSummaries}
	 *
	 * @return list of trip summaries
	 */
	public final List<TripSummary> getPendingDriveSummaries(long startTime) {
		// Null before onLooperPrepared has built the trip manager.
		if (this.tripManager == null)
			return null;

		return this.tripManager.getTripSummaries(startTime);
	}

	/**
	 * switches back to the GP detector, stops any running drive and deregisters the device from the trip manager
	 */
	final void deregisterDevice() {
		CLog.i(TAG, "DeregisterDevice start");

		// The detector type must be set in config first, because reinitializeDrivingDetector reads
		// it to decide what to build.
		this.service.config.setActiveDriveDetector(DriveDetectorType.GP);
		reinitializeDrivingDetector(); // specify the config to pick before
		// calling this
		if (this.recordingLevel == RecordingLevel.HIGH) {
			// The level is set and applied directly, not through a START_STOP_CHANGE broadcast as
			// in the manual stop path.
			this.recordingLevel = RecordingLevel.LOW;
			applyRecordingLevel();
			CLog.i(TAG, "Stopped drive");
		}
		// Runs after any drive has been stopped locally.
		this.tripManager.deregisterDevice();
	}

	final void init() {
	}

	private Gson buildGson() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
		gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
		gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
		gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
		// Maps Java field names to lower case with underscores, e.g. startTime is written and read
		// as start_time.
		gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
		return gsonBuilder.create();
	}

	@Override
	protected final void onLooperPrepared() {
		// Renamed here because this method runs on the new thread itself.
		Thread.currentThread().setName("DriveWellServiceThread");

		// The handler is built first because nearly every component below takes it.
		this.handler = new ServiceHandler(this, getLooper());

		// Sets isPasscoded before any component is built.
		checkCredentials();

		this.gson = buildGson();
		this.dataStore = new TagStatusManager(this.context, this.service.clock, this.service.prefs,
				this.service.filterEngine, this.gson);
		this.settingsStore = new ApiConfig(this.service.prefs);
		this.notifier = new ConnectionManager(this.context, this.service.config,
				this.settingsStore);
		// The store and its notifier reference each other, so the listener can only be set once
		// both exist.
		this.settingsStore.setListener(this.notifier);

		// Each component is built after the ones it takes. dataStore, settingsStore and notifier
		// come before tripManager, userActivityMonitor before batteryMonitor, and batteryMonitor
		// before recordingManager.
		this.tripManager = new DriveManager(this.context, this.handler, this.service.config,
				this.service.clock, this.service.filterEngine, this.dataStore, this.gson,
				this.service.sensorMonitor, this.notifier, this.settingsStore);
		this.userActivityMonitor = new UserActivityController(this.context, this.handler, this.service.clock,
				this.service.filterEngine, this.gson, this.service.sensorMonitor);
		this.batteryMonitor = new BatteryMonitorReceiver(this.context, this.service.clock, this.userActivityMonitor,
				this.tripManager, this.service.prefs, this.handler);
		this.recordingManager = new GpsLocationController(this.context, this.handler, this.service.clock,
				this.service.prefs, this.batteryMonitor, this.service.sensorMonitor, this.service.filterEngine,
				this.gson);

		// Needs userActivityMonitor, recordingManager, tripManager, dataStore and notifier, all
		// built above.
		reinitializeDrivingDetector();

		// watchdog and syncManager take recordingManager, so they come after it.
		this.watchdog = new PriorityWorkChecker(this.context, this.service.clock, this.service.sensorMonitor,
				this.dataStore, this.recordingManager, this.handler, this.service.prefs);
		this.locationTracker = new LocationTracker(this.context, this.handler, this.service.clock,
				this.service.filterEngine, this.gson, this.service.sensorMonitor, this.service.config);
		this.syncManager = new LiveTrackingManager(this.context, this.service.clock, this.dataStore,
				this.recordingManager, this.handler, this.service.prefs);

		// A drive persisted by the trip manager means recording was under way, so the thread
		// resumes at HIGH. It also keeps the manual flag when the drive was started by hand.
		RecordingDrive currentTrip = this.tripManager.getCurrentDrive();
		if (currentTrip != null) {
			this.recordingLevel = RecordingLevel.HIGH;
			if (currentTrip.startMethod == DriveStartStopMethod.MANUAL) {
				this.isManuallyStartedDrive = true;
			}
		}

		// applyRecordingLevel uses batteryMonitor, recordingManager and userActivityMonitor
		// without null checks, so it must run after they exist.
		applyRecordingLevel();

		this.batteryMonitor.registerReceiver();

		// register for broadcasts
		final IntentFilter intentFilter = new IntentFilter();

		// The power-save broadcast action is only added on Lollipop and later, while the settings
		// observer below is registered on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intentFilter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
		}
		this.powerSaveObserver = new PowerSaveObserver(this, this.handler);
		// With descendants included, onChange fires for every System setting; PowerSaveObserver
		// filters by setting name.
		this.context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
				this.powerSaveObserver);

		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		intentFilter.addAction(Intent.ACTION_SHUTDOWN);
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.LOCATION_RECEIVED"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.USER_ACTIVITY_DATA"));
		intentFilter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
		intentFilter.addAction("android.location.PROVIDERS_CHANGED");
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.GPS_PERMISSION_GRANTED"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.START_STOP_CHANGE"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.LOCAL_TRIP_LIST_CHANGED"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.LOG_NETWORK_ACTIVITY"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.CONFIGURATION_CHANGED"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.UPLOAD_ON_WIFI_SETTING_CHANGED"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.UI_SETTING_CHANGED"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.ACTION_START_PANIC"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.TAG_ACTIVATE"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.CURRENT_DRIVE_LABELED"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.REQUEST_LOCATION"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.APP_FOREGROUND"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.LOG_USER_ACTION"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.SERVICE_DEREGISTER"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.ACTION_BATTERY_STATUS"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.ACTION_STANDBY_MODE"));
		intentFilter.addAction(IntentResolver.qualifyAction(this.context, "action.FILTER_ENGINE_EVENT"));

		// On API 33 and later the receiver is registered as not exported. In both branches the
		// handler makes onReceive run on this thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.context.registerReceiver(this.receiver, intentFilter, null, this.handler,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.context.registerReceiver(this.receiver, intentFilter, null, this.handler);
		}
		// destroy checks this flag, because unregisterReceiver throws IllegalArgumentException for
		// a receiver that was never registered.
		this.isReceiverRegistered = true;
		this.recordingManager.startPassiveListener();

		// Read only for the log line at the end; each is "" when absent.
		String deviceID = this.service.prefs.getString("device_id", "");
		String userID = this.service.prefs.getString("user_id", "");

		// An APP_LAUNCHED tuple is pushed each time the looper is prepared.
		this.tripManager.pushFraudTuple(new FraudTuple(FraudEvent.APP_LAUNCHED, this.service.clock));

		if (this.wakeLockManager != null) {
			this.wakeLockManager.startScan("onLooperPrepared");
		}

		if (this.recordingListener != null) {
			this.recordingListener.startPing();
		}
		// schedule the periodic messages handled by the ServiceHandler
		this.handler.sendEmptyMessageDelayed(9001, this.service.sampleIntervalMs);
		// The delays are 1 s, 20 s and 90 s here, and the manager's sampleIntervalMs for the first
		// message.
		this.handler.sendEmptyMessageDelayed(9002, 1000);
		this.handler.sendEmptyMessageDelayed(9003, 20000);
		this.handler.sendEmptyMessageDelayed(9008, 90000);

		// The upload thread is started last, after the dataStore, watchdog and locationTracker it
		// takes.
		this.uploadWorker = new PriorityNetworkThread(this.context, this.service.clock, this.dataStore,
				this.watchdog, this.locationTracker);
		this.uploadWorker.start();

		String toLog = userID;
		// In release mode the user and device ids are shortened before logging; in other builds
		// they are logged in full.
		if (this.service.config.isReleaseMode()) {
			toLog = StringUtils.getShortenedString(userID);
		}
		String deviceIDToLog = deviceID;
		if (this.service.config.isReleaseMode()) {
			deviceIDToLog = StringUtils.getShortenedString(deviceID);
		}
		CLog.i(TAG, "onLooperPrepared version=" + this.service.config.getVersion() + " userid=" + toLog
				+ " deviceid=" + deviceIDToLog + " isPasscoded=" + this.isPasscoded + " standby="
				+ this.service.prefs.contains("com.talvario.drivewell.PREF_STANDBY_END_TIME"));
	}

	public final boolean isReady() {
		return this.isReady;
	}

	/**
	 * Applies the state after a configuration reload: the credentials are read again, and a drive
	 * detector rebuilt by reinitializeDrivingDetector is given the current recording level.
	 */
	final void applyConfiguration() {
		checkCredentials();
		if (this.driveDetector != null) {
			this.driveDetector.setRecordingLevel(this.recordingLevel);
		}
		if (this.tagDetector != null) {
			this.tagDetector.setRecordingLevel(this.recordingLevel);
		}
		updateServiceState();
	}

	/**
	 * The isHeld checks keep at most one acquire outstanding, so a single release frees the lock
	 * even if it is reference counted.
	 */
	final void applyRecordingLevel() {
		if (this.recordingLevel == RecordingLevel.HIGH) {
			if (!this.service.wakeLock.isHeld()) {
				this.service.wakeLock.acquire();
			}
		} else if (this.service.wakeLock.isHeld()) {
			this.service.wakeLock.release();
		}

		if (this.recordingLevel == RecordingLevel.HIGH) {
			// Reset on every call at HIGH, including the restore at startup, so it records when
			// HIGH was last applied.
			this.driveStartTime = this.service.clock.now(); // remember when the drive started
			this.service.filterEngine.setRate(1);
		} else {
			this.service.filterEngine.setRate(0);
		}

		// apply the param to any listener that might care
		this.batteryMonitor.setRecordingLevel(this.recordingLevel);
		if (this.wakeLockManager != null) {
			this.wakeLockManager.setRecordingLevel(this.recordingLevel);
		}
		if (this.recordingListener != null) {
			this.recordingListener.setRecordingLevel(this.recordingLevel);
		}
		if (this.driveDetector != null) {
			this.driveDetector.setRecordingLevel(this.recordingLevel);
		}
		this.recordingManager.setRecordingLevel(this.recordingLevel);
		this.userActivityMonitor.setRecordingLevel(this.recordingLevel);
		if (this.tagDetector != null) {
			this.tagDetector.setRecordingLevel(this.recordingLevel);
		}

		// Ends by recomputing the state, so the listener hears about RECORDING or
		// WAITING_FOR_TRIP.
		updateServiceState();
	}

	final void updateServiceState() {
		// Later checks override earlier ones, so STANDBY beats LOW_BATTERY, which beats the
		// level-based state.
		ServiceState nextState = ServiceState.RECORDING;
		if (this.recordingLevel == RecordingLevel.LOW) {
			nextState = ServiceState.WAITING_FOR_TRIP;
		}
		if (this.batteryMonitor != null && !this.batteryMonitor.shouldRecord()) {
			nextState = ServiceState.LOW_BATTERY;
		}
		if (this.service.prefs.contains("com.talvario.drivewell.PREF_STANDBY_END_TIME")) {
			nextState = ServiceState.STANDBY;
		}
		// RECORDING is also downgraded when there is no current drive, or when the drive was
		// auto-started by something other than a tag or manual start. Example: HIGH, battery fine,
		// no standby, and an isAutoStart drive started by the detector gives WAITING_FOR_TRIP.
		// This path reads tripManager without a null check.
		if (nextState == ServiceState.RECORDING) {
			if (this.tripManager.currentDrive == null) {
				nextState = ServiceState.WAITING_FOR_TRIP;
			} else if (this.tripManager.currentDrive.startMethod != DriveStartStopMethod.TAG
					&& this.tripManager.currentDrive.startMethod != DriveStartStopMethod.MANUAL
					&& this.tripManager.currentDrive.isAutoStart) {
				nextState = ServiceState.WAITING_FOR_TRIP;
			}
		}

		// serviceState starts null and nextState never is, so the first call always notifies;
		// after that the listener is called only on a change.
		if (this.serviceState == null || this.serviceState != nextState) {
			this.serviceState = nextState;
			if (this.service.listener != null) {
				this.service.listener.onStateChanged(nextState);
			}
		}
	}

	final ServiceState getServiceState() {
		return this.serviceState;
	}

	/**
	 * helper function to re-initialize the driving detector. The previous instance is force destroyed, its values (or what it returns to
	 * UI) might not be accurate anymore
	 */
	protected final void reinitializeDrivingDetector() {
		// Everything is read from config and the activity monitor, so callers change config before
		// calling this.
		DriveDetectorType targetDetector = this.service.config.getActiveDriveDetector();
		boolean isDetectionActive = this.service.config.isDriveDetectionActive();
		boolean isUserActivityActive = this.userActivityMonitor.isDetectionEnabled();

		CLog.i(TAG, "reinitializeDrivingDetector detector=" + targetDetector + " isDetectionActive="
				+ isDetectionActive + " isUserActivityActive=" + isUserActivityActive + " recordingLevel="
				+ this.recordingLevel);

		// With detection off, both detectors are dropped, and only the tag detector is stopped
		// first.
		if (!isDetectionActive) {
			if (this.tagDetector != null || this.driveDetector != null) {
				CLog.i(TAG, "reinitializeDrivingDetector stopping all driving detection");
			}
			// stop them and drop the instances
			if (this.tagDetector != null) {
				this.tagDetector.stopAll();
				this.tagDetector = null;
			}
			if (this.driveDetector != null) {
				this.driveDetector = null;
			}

		} else {
			// Turns user-activity detection back on if it was off, before picking a detector.
			if (!isUserActivityActive) {
				this.userActivityMonitor.enableDetection();
			}
			switch (targetDetector) {
			// OFF and TAG both use the tag detector. An existing one is asked to scan again
			// instead of being rebuilt.
			case OFF:
			case TAG:
				if (this.driveDetector != null) {
					this.driveDetector = null;
				}
				if (this.tagDetector == null) {
					this.tagDetector = new BtController(this.context, this.handler, this.service.clock,
							this.service.filterEngine, this.tripManager.getDatabase(), this.dataStore,
							this.recordingManager, this.service.sensorMonitor, this.gson, this.service.config);
				} else {
					this.tagDetector.startScan();
				}
				break;

			case FE:
				if (this.tagDetector != null) {
					this.tagDetector.stopAll();
					this.tagDetector = null;
				}
				// An existing FilterEngineDriveDetector is kept; only a missing detector or a
				// Google Play one is replaced.
				if (this.driveDetector == null || this.driveDetector instanceof GooglePlayDriveDetector) {
					this.driveDetector = new FilterEngineDriveDetector(this.context, this.handler, this.service.clock,
							this.service.filterEngine, this.gson, this.service.sensorMonitor, this.recordingManager);
				}
				break;

			// GP and any other type end up here. This mirrors the FE case, keeping an existing
			// Google Play detector and replacing a FilterEngine one.
			default:
				if (this.tagDetector != null) {
					this.tagDetector.stopAll();
					this.tagDetector = null;
				}
				if (this.driveDetector == null || this.driveDetector instanceof FilterEngineDriveDetector) {
					this.driveDetector = new GooglePlayDriveDetector(this.context, this.handler, this.service.clock,
							this.service.filterEngine, this.gson, this.service.sensorMonitor, this.recordingManager,
							this.notifier);
				}
				break;
			}
		}
	}

	public final void destroy() {
		Log.i(TAG, "onDestroy()");
		// Every component is null-checked because destroy can run before onLooperPrepared has
		// built them.
		if (this.watchdog != null) {
			this.watchdog.stop();
		}
		if (this.tagDetector != null) {
			this.tagDetector.stopAll();
		}
		if (this.tripManager != null) {
			this.tripManager.shutdown();
		}
		if (this.uploadWorker != null) {
			// The upload thread is interrupted and its own receiver unregistered.
			this.uploadWorker.interrupt();
			this.uploadWorker.unregisterReceiver();
		}

		if (this.batteryMonitor != null) {
			this.batteryMonitor.unregisterReceiver();
		}

		if (this.wakeLockManager != null) {
			this.wakeLockManager.stop();
		}

		if (this.context != null && this.isReceiverRegistered) {
			this.context.unregisterReceiver(this.receiver);
		}
		// Nulling the observer makes a second destroy skip this unregistration.
		if (this.context != null && this.powerSaveObserver != null) {
			this.context.getContentResolver().unregisterContentObserver(this.powerSaveObserver);
			this.powerSaveObserver = null;
		}
		if (this.recordingManager != null) {
			this.recordingManager.stopPassiveListener();
		}
	}

	/**
	 * See {@link DriveManager#getPendingTripsState()}
	 *
	 * @return pending drives state
	 */
	protected final PendingTripsState getPendingDrivesState() {
		// Null before the trip manager exists.
		return this.tripManager != null ? this.tripManager.getPendingTripsState() : null;
	}

	/**
	 * See {@link DriveManager#expungeFiles}
	 *
	 * @param tripIDs
	 * @return number deleted
	 */
	protected final int deleteDrives(List<String> tripIDs) {
		// Stays 0 when there is no trip manager.
		int deleted = 0;
		if (this.tripManager != null) {
			deleted = this.tripManager.expungeFiles(tripIDs);
		}
		return deleted;
	}

	private void setRecordingLevel(RecordingLevel level) {
		// Always tags the change MANUAL, whatever method the caller passed to startDriveManually
		// or stopDriveManually.
		broadcastStartStop(level, DriveStartStopMethod.MANUAL);
	}

	protected final void broadcastStartStop(RecordingLevel level, DriveStartStopMethod startStopMethod) {
		// The tuple travels in the intent extra. This thread's own receiver listens for the same
		// action, so the change comes back here to be handled.
		final StartStopTuple tuple = new StartStopTuple(level, startStopMethod, this.service.clock);
		final Intent intent = new Intent(IntentResolver.qualifyAction(this.context, "action.START_STOP_CHANGE"));
		intent.putExtra("extra.START_STOP_CHANGE", tuple);
		this.context.sendBroadcast(intent);
	}

	/**
	 * Requests a manual drive start.
	 *
	 * @return true if a drive start was processed, false otherwise
	 */
	protected final boolean startDriveManually(DriveStartStopMethod startStopMethod) {
		boolean result = false;
		// Compares against the current level, which changes only once the broadcast has been
		// handled. True means a start was broadcast; false means the level was already HIGH.
		if (this.recordingLevel != RecordingLevel.HIGH) {
			setRecordingLevel(RecordingLevel.HIGH);
			result = true;
		}
		return result;
	}

	/**
	 * Requests a manual drive stop.
	 *
	 * @return true if a drive stop was processed, false otherwise
	 */
	protected final boolean stopDriveManually(DriveStartStopMethod startStopMethod) {
		boolean result = false;
		// False when already LOW; otherwise a LOW change is broadcast.
		if (this.recordingLevel != RecordingLevel.LOW) {
			setRecordingLevel(RecordingLevel.LOW);
			result = true;
		}
		return result;
	}

	protected final boolean forceConfigRefresh() {
		boolean result = false;
		// Null before onLooperPrepared; otherwise the store is only marked dirty and no reload
		// happens here.
		if (this.settingsStore == null) {
			result = false;
		} else {
			result = true;
			this.settingsStore.markDirty();
		}
		return result;
	}

	protected final RecordingLevel getRecordingLevel() {
		return this.recordingLevel;
	}

	private void checkCredentials() {
		// a stored api key, or standalone mode, means the service is passcoded
		final String apiKey = this.service.prefs.getString("api_key", "");

		// isPasscoded only ever moves from false to true here, so removing the api key later does
		// not reset it.
		if (!apiKey.equals("") || this.service.config.isStandalone()) {
			this.isPasscoded = true;
		}
	}
}
