/*
 * String keys shared by whoever sends and receives the service's intents. Each ACTION names a
 * broadcast or command, and the EXTRA keys that follow it name the values carried with it. Sender
 * and receiver must use the same constant, so changing a value breaks matching for both sides at
 * once. The strings carry no package prefix.
 */
package com.talvario.drivewell.api;

/**
 * Constants for DriveWell related intents, extras, and files
 */
public final class ServiceConstants {

	// intent string to launch main activity
	public static final String START_MAIN_ACTIVITY = "action.START_MAIN_ACTIVITY";

	/**
	 * Store URI used to open the Play Services listing.
	 */
	public static final String ACTION_OPEN_GOOGLE_PLAY_SERVICES = "market://details?id=com.google.android.gms";
	/**
	 * Two distinct result codes for Play Services connection failure and suspension; callers
	 * compare against these values.
	 */
	public static final int GOOGLE_PLAY_SERVICES_CONNECTION_FAILED = -1;
	public static final int GOOGLE_PLAY_SERVICES_CONNECTION_SUSPENDED = 1;

	/**
	 * Folder name under which trips waiting for processing are kept.
	 */
	public static final String PENDING_DRIVES_DIR_NAME = "pending";

	/**
	 * Broadcasts sent at the start and end of a sync and when the local trip list changes.
	 */
	public static final String ACTION_SYNC_STARTED = "action.SYNC_STARTED";
	public static final String ACTION_SYNC_FINISHED = "action.SYNC_FINISHED";
	public static final String ACTION_LOCAL_TRIP_LIST_CHANGED = "action.LOCAL_TRIP_LIST_CHANGED";
	public static final String ACTION_RECORDING_STATE_CHANGE = "action.RECORDING_STATE_CHANGE"; // EXTRA_RECORDING_STATE_CHANGE_DATA
	/**
	 * Key for the payload carried by ACTION_RECORDING_STATE_CHANGE.
	 */
	public static final String EXTRA_RECORDING_STATE_CHANGE_DATA = "extra.RECORDING_STATE_CHANGE_DATA";
	public static final String ACTION_GPS_PERMISSION_GRANTED = "action.GPS_PERMISSION_GRANTED";
	public static final String ACTION_CONFIGURATION_CHANGED = "action.CONFIGURATION_CHANGED";
	public static final String ACTION_CURRENT_DRIVE_LABELED = "action.CURRENT_DRIVE_LABELED";
	public static final String EXTRA_CURRENT_DRIVE_LABEL = "extra.CURRENT_DRIVE_LABEL";

	/**
	 * Tag activation request: the MAC extra names the tag, and the FORCE extra goes with it.
	 */
	public static final String ACTION_TAG_ACTIVATE = "action.TAG_ACTIVATE";
	public static final String EXTRA_TAG_ACTIVATE_MAC = "extra.TAG_ACTIVATE_MAC";
	public static final String EXTRA_TAG_ACTIVATE_FORCE = "extra.TAG_ACTIVATE_FORCE";

	/**
	 * Tag connection report, keyed by MAC and carrying a state extra.
	 */
	public static final String ACTION_TAG_CONNECTED = "action.TAG_CONNECTED";
	public static final String EXTRA_TAG_CONNECTED_MAC = "extra.TAG_CONNECTED_MAC";
	public static final String EXTRA_TAG_CONNECTED_STATE = "extra.TAG_CONNECTED_STATE";

	/**
	 * Standby request whose extra gives a duration in minutes.
	 */
	public static final String ACTION_STANDBY_MODE = "action.ACTION_STANDBY_MODE";
	public static final String EXTRA_STANDBY_MODE_MINUTES = "extra.EXTRA_STANDBY_MODE_MINUTES";

	/**
	 * Battery status action with a flag telling whether recording is active.
	 */
	public static final String ACTION_BATTERY_STATUS = "action.ACTION_BATTERY_STATUS";
	public static final String EXTRA_IS_RECORDING_ACTIVE = "extra.EXTRA_IS_RECORDING_ACTIVE";

	public static final String ACTION_LOG_USER_ACTION = "action.LOG_USER_ACTION";
	public static final String EXTRA_LOG_USER_ACTION = "extra.LOG_USER_ACTION";

	/**
	 * Four extras describe a warning notification: type, display, a general extra and an int
	 * extra.
	 */
	public static final String EXTRA_WARNING_NOTIFICATION_TYPE = "extra.EXTRA_WARNING_NOTIFICATION_TYPE";
	public static final String EXTRA_WARNING_NOTIFICATION_DISPLAY = "extra.EXTRA_WARNING_NOTIFICATION_DISPLAY";
	public static final String EXTRA_WARNING_NOTIFICATION_EXTRA = "extra.EXTRA_WARNING_NOTIFICATION_EXTRA";
	public static final String EXTRA_WARNING_NOTIFICATION_INT_EXTRA = "extra.EXTRA_WARNING_NOTIFICATION_INT_EXTRA";
	/**
	 * Service lifecycle actions; the trip-list visibility extra follows them.
	 */
	public static final String ACTION_WARNING_NOTIFICATION = "action.WARNING_NOTIFICATION";
	public static final String ACTION_SERVICE_READY = "action.SERVICE_READY";
	public static final String ACTION_SERVICE_DEREGISTER = "action.SERVICE_DEREGISTER";
	public static final String EXTRA_LOCAL_TRIP_LIST_IS_VISIBLE = "extra.LOCAL_TRIP_LIST_IS_VISIBLE";

	/**
	 * Location request carrying a frequency, a duration and a tag extra.
	 */
	public static final String ACTION_REQUEST_LOCATION = "action.REQUEST_LOCATION";
	public static final String EXTRA_REQUEST_LOCATION_FREQUENCY = "extra.EXTRA_REQUEST_LOCATION_FREQUENCY";
	public static final String EXTRA_REQUEST_LOCATION_DURATION = "extra.EXTRA_REQUEST_LOCATION_DURATION";
	public static final String EXTRA_REQUEST_LOCATION_TAG = "extra.REQUEST_LOCATION_TAG";

	public static final String ACTION_START_PANIC = "action.ACTION_START_PANIC";
	public static final String ACTION_SYNC_NOW_REQUEST = "action.SYNC_NOW_REQUEST";

	/**
	 * Extra flags for GPS permission requests and for the app's foreground state.
	 */
	public static final String EXTRA_REQUEST_GPS_PERMISSION = "extra.REQUEST_GPS_PERMISSION";
	public static final String ACTION_APP_FOREGROUND = "action.APP_FOREGROUND";
	public static final String EXTRA_APP_FOREGROUND = "extra.APP_FOREGROUND";
}
