/*
 * Keeps the driving service's settings in the default SharedPreferences and exposes them through
 * the Configuration interface. Construction and reinitialize first record the app version, create
 * a hashed device id if none exists, and choose the initial foreground mode from the device memory
 * class. They then use reflection to collect every protected or public static final constant whose
 * name starts with PREF and ends with KEY or DEFAULT into configValues. applyJsonConfig relies on
 * that collection to decide which keys of a JSON document may be written to the preferences.
 * customizeService copies backend token, region, base URL, release and standalone flags from a
 * ServiceConfiguration, and several setters broadcast an intent after a change so listeners can
 * reload.
 */
package com.talvario.drivewell.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talvario.drivewell.api.Configuration;
import com.talvario.drivewell.api.DriveDetectorType;
import com.talvario.drivewell.api.IntentResolver;
import com.talvario.drivewell.api.ServiceConfiguration;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.Profile;
import com.talvario.drivewell.common.StringUtils;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most getters read the preferences on every call instead of caching, so a value saved by
 * applyJsonConfig, customizeService or a setter is seen by the next read. Among the getters, only
 * getValidCountries reads an in-memory field.
 */
public class DriveWellConfiguration implements Configuration {

    private static final String TAG = "Configuration";

    /**
     * Each setting is a pair of constants: the preference key and its default. Numeric defaults
     * are kept as strings because applyJsonConfig stores non-boolean values as strings, and the
     * static getIntPref, getLongPref and getFloatPref helpers parse strings. Being protected
     * static final lets reinitialize collect them.
     */
    protected static final String PREF_LOG_ACTIVITY_RECOGNIZER_KEY = "enable_activity_recognizer_logging";
    protected static final Boolean PREF_LOG_ACTIVITY_RECOGNIZER_DEFAULT = true;

    protected static final String PREF_AWS_TOKEN_KEY = "aws_token";
    protected static final String PREF_AWS_TOKEN_DEFAULT = "prod";

    protected static final String PREF_AWS_REGION_KEY = "aws_region";
    protected static final String PREF_AWS_REGION_DEFAULT = "us-west-2";

    protected static final String PREF_CONFIG_VERSION_KEY = "config_version";
    protected static final String PREF_CONFIG_VERSION_DEFAULT = "1";

    protected static final String PREF_CONFIG_TAG_KEY = "config_tag";
    protected static final String PREF_CONFIG_TAG_DEFAULT = "cmt";

    protected static final String PREF_PING_MAX_COUNT_KEY = "ping_max_count"; // number of pings for ping loop
    protected static final String PREF_PING_MAX_COUNT_DEFAULT = "5";

    protected static final String PREF_PING_PERIOD_DRIVING_KEY = "ping_period_driving";
    protected static final String PREF_PING_PERIOD_DRIVING_DEFAULT = "600000"; // 10 minutes

    protected static final String PREF_MAG_THRESHOLD_GYRO_KEY = "mag_threshold_gyro";
    protected static final String PREF_MAG_THRESHOLD_GYRO_DEFAULT = "0.0";

    protected static final String PREF_TRUNCATE_DIGITS_GYRO_KEY = "truncate_digits_gyro";
    protected static final String PREF_TRUNCATE_DIGITS_GYRO_DEFAULT = "2";

    protected static final String PREF_GPS_BATTERY_LEVEL_ALWAYS_ON_KEY = "gps_battery_level_always_on";
    protected static final String PREF_GPS_BATTERY_LEVEL_ALWAYS_ON_DEFAULT = "70";

    protected static final String PREF_GPS_BATTERY_LEVEL_ALWAYS_OFF_LEVEL_KEY = "gps_battery_level_always_off";
    protected static final String PREF_GPS_BATTERY_LEVEL_ALWAYS_OFF_LEVEL_DEFAULT = "10";

    protected static final String PREF_GPS_BATTERY_LEVEL_ENDPOINTS_ONLY_KEY = "gps_battery_level_endpoints_only";
    protected static final String PREF_GPS_BATTERY_LEVEL_ENDPOINTS_ONLY_DEFAULT = "30";

    protected static final String PREF_ACTIVITY_RECOGNITION_PERIOD_MSEC_KEY = "activity_recognition_period";
    protected static final String PREF_ACTIVITY_RECOGNITION_PERIOD_MSEC_DEFAULT = "20000";

    protected static final String PREF_ACTIVITY_RECOGNITION_PERIOD_MSEC_INDRIVING_KEY = "activity_recognition_period_indriving"; // period while in-driving
    protected static final String PREF_ACTIVITY_RECOGNITION_PERIOD_MSEC_INDRIVING_DEFAULT = "10000";

    protected static final String PREF_ACTIVITY_RECOGNITION_PERIOD_MAXSTAGE_KEY = "activity_recognition_period_maxstage";
    /**
     * The max-stage key above has no paired default constant, but reinitialize still collects it
     * by its KEY suffix, so a JSON configuration may set it.
     */
    protected static final String PREF_ACTIVITY_RECOGNITION_ENERGY_SAVING_PERIOD_MSEC_KEY = "activity_recognition_energy_saving_period";
    protected static final String PREF_ACTIVITY_RECOGNITION_ENERGY_SAVING_PERIOD_MSEC_DEFAULT = "120000";

    protected static final String PREF_ACTIVITY_RECOGNITION_MIN_STILL_CONFIDENCE_KEY = "activity_recognition_min_still_confidence";
    protected static final String PREF_ACTIVITY_RECOGNITION_MIN_STILL_CONFIDENCE_DEFAULT = "80";

    protected static final String PREF_ACTIVITY_RECOGNITION_MAX_IN_VEHICLE_CONFIDENCE_FOR_STILL_KEY = "activity_recognition_max_in_vehicle_confidence_for_still";
    protected static final String PREF_ACTIVITY_RECOGNITION_MAX_IN_VEHICLE_CONFIDENCE_FOR_STILL_DEFAULT = "10";

    protected static final String PREF_REMOTE_LOGGING_BASE_URL_KEY = "remote_logging_base_url";
    protected static final String PREF_REMOTE_LOGGING_BASE_URL_DEFAULT = "https://mobile-log.drive-service.example";

    protected static final String PREF_VTRACK_BASE_URL_KEY = "server_base_url";
    protected static final String PREF_VTRACK_BASE_URL_DEFAULT = "https://mobile.drive-service.example";

    protected static final String PREF_VTRACK_UPLOAD_PATH_KEY = "datamanager_url_upload_path";
    protected static final String PREF_VTRACK_UPLOAD_PATH_DEFAULT = "/VTrack/mobile/submit";

    protected static final String PREF_USE_BLUETOOTH_KEY = "sensor_enable_bluetooth";
    protected static final Boolean PREF_USE_BLUETOOTH_DEFAULT = false;

    protected static final String PREF_ENABLE_AUDIO_DATA_KEY = "pref_enable_audio_data_key";
    protected static final Boolean PREF_ENABLE_AUDIO_DATA_DEFAULT = false;

    protected static final String PREF_BLUETOOTH_DISCOVERY_ENABLE_KEY = "sensor_enable_bluetooth_discovery";
    protected static final Boolean PREF_BLUETOOTH_DISCOVERY_ENABLE_DEFAULT = true;

    protected static final String PREF_BLUETOOTH_DISCOVERY_PERIOD_SEC_KEY = "bluetooth_discovery_period_sec";
    protected static final String PREF_BLUETOOTH_DISCOVERY_PERIOD_SEC_DEFAULT = "300";

    protected static final String PREF_USER_ACTIVITY_USE_STILL_ONLY_KEY = "user_activity_use_still_only";
    protected static final Boolean PREF_USER_ACTIVITY_USE_STILL_ONLY_DEFAULT = false;

    protected static final String PREF_SENSOR_RATE_ACCEL_KEY = "sensor_rate_accelerometer";
    protected static final String PREF_SENSOR_RATE_ACCEL_DEFAULT = "sensor_delay_ui";

    protected static final String PREF_SENSOR_RATE_LINEARACCEL_KEY = "sensor_rate_linearaccel";
    protected static final String PREF_SENSOR_RATE_LINEARACCEL_DEFAULT = "off";

    protected static final String PREF_SENSOR_RATE_GYRO_KEY = "sensor_rate_gyroscope";
    protected static final String PREF_SENSOR_RATE_GYRO_DEFAULT = "sensor_delay_ui";

    protected static final String PREF_SENSOR_RATE_GRAVITY_KEY = "sensor_rate_gravity";
    protected static final String PREF_SENSOR_RATE_GRAVITY_DEFAULT = "off";

    protected static final String PREF_SENSOR_RATE_ROTATION_KEY = "sensor_rate_rotation";
    protected static final String PREF_SENSOR_RATE_ROTATION_DEFAULT = "off";

    protected static final String PREF_SENSOR_RATE_PRESSURE_KEY = "sensor_rate_pressure";
    protected static final String PREF_SENSOR_RATE_PRESSURE_DEFAULT = "off";

    protected static final String PREF_ENABLE_MANUAL_RECORD_KEY = "enable_manual_record";
    protected static final Boolean PREF_ENABLE_MANUAL_RECORD_DEFAULT = false;

    protected static final String PREF_ENABLE_DEVELOPER_OPTIONS_KEY = "enable_developer_options";
    protected static final Boolean PREF_ENABLE_DEVELOPER_OPTIONS_DEFAULT = false;

    protected static final String PREF_ENABLE_PLUGGEDIN_DRIVE_DETECTOR_KEY = "plugged_in_drive_detector_enabled";
    protected static final Boolean PREF_ENABLE_PLUGGEDIN_DRIVE_DETECTOR_DEFAULT = false;

    protected static final String PREF_PANIC_BUTTON_ENABLED_KEY = "panic_button_enabled";
    protected static final Boolean PREF_PANIC_BUTTON_ENABLED_DEFAULT = false;

    protected static final String PREF_PANIC_BUTTON_COUNT_FOR_ALARM_KEY = "panic_button_count_for_alarm";
    protected static final String PREF_PANIC_BUTTON_COUNT_FOR_ALARM_DEFAULT = "5";

    protected static final String PREF_PANIC_BUTTON_MILLIS_FOR_ALARM_KEY = "panic_button_millis_for_alarm";
    protected static final String PREF_PANIC_BUTTON_MILLIS_FOR_ALARM_DEFAULT = "8000";

    protected static final String PREF_PANIC_BUTTON_ALARM_PERIOD_KEY = "panic_button_alarm_period";
    protected static final String PREF_PANIC_BUTTON_ALARM_PERIOD_DEFAULT = "300000";

    protected static final String PREF_ENABLE_TAG_DEBUG_MODE_KEY = "enable_tag_debug_mode";
    protected static final Boolean PREF_ENABLE_TAG_DEBUG_MODE_DEFAULT = false;

    protected static final String PREF_ENABLE_ANY_DRIVE_DETECTION_KEY = "any_drive_detection_enabled";
    protected static final Boolean PREF_ENABLE_ANY_DRIVE_DETECTION_DEFAULT = true;

    protected static final String PREF_ENABLE_AR_DRIVE_DETECTOR_KEY = "drive_detector_enabled";
    protected static final Boolean PREF_ENABLE_AR_DRIVE_DETECTOR_DEFAULT = true;

    protected static final String PREF_ENABLE_FE_DRIVE_DETECTOR_KEY = "fe_drive_detector_enabled";
    protected static final Boolean PREF_ENABLE_FE_DRIVE_DETECTOR_DEFAULT = false;

    protected static final String PREF_ENABLE_BTLE_TAG_KEY = "btle_tag_enabled";
    protected static final Boolean PREF_ENABLE_BTLE_TAG_DEFAULT = false;

    protected static final String PREF_NETLOC_MODE_KEY = "netloc_mode";
    protected static final Boolean PREF_NETLOC_MODE_DEFAULT = true;

    protected static final String PREF_ENABLE_SVR_KEY = "svr_enabled";
    protected static final boolean PREF_ENABLE_SVR_DEFAULT = false;

    protected static final String PREF_GPS_SAMPLING_MODE_KEY = "gps_mode";
    protected static final String PREF_GPS_SAMPLING_MODE_DEFAULT = "keep_on";

    protected static final String PREF_GPS_SAMPLING_WAIT_FOR_ENDPOINT_DURATION_SECS_KEY = "gps_sampling_wait_for_endpoint_duration_secs";
    protected static final String PREF_GPS_SAMPLING_WAIT_FOR_ENDPOINT_DURATION_SECS_DEFAULT = "60";

    protected static final String PREF_GPS_SAMPLING_MIN_TIME_MSEC_KEY = "gps_min_time_ms"; // gps min time in ms
    protected static final String PREF_GPS_SAMPLING_MIN_TIME_MSEC_DEFAULT = "0";

    protected static final String PREF_GPS_SAMPLING_MIN_DISTANCE_METERS_KEY = "gps_min_distance_meters"; // gps min distance in m
    protected static final String PREF_GPS_SAMPLING_MIN_DISTANCE_METERS_DEFAULT = "0";

    protected static final String PREF_GPS_SAMPLING_PERIOD_MIN_KEY = "gps_period_min"; // the period within which a sample is required, in minutes
    protected static final String PREF_GPS_SAMPLING_PERIOD_MIN_DEFAULT = "3";

    protected static final String PREF_GPS_SAMPLING_TARGET_COUNT_KEY = "gps_target_count"; // target number of samples to record
    protected static final String PREF_GPS_SAMPLING_TARGET_COUNT_DEFAULT = "5";

    /**
     * Lacks the PREF prefix, so reinitialize does not collect it; within this class it serves as
     * the fallback in isUploadOnWifiOnly.
     */
    protected static final Boolean WIFI_ONLY_UPLOAD_DEFAULT = false;

    protected static final String PREF_MIN_DOWNLOAD_PERIOD_MS_KEY = "min_download_period_ms";
    protected static final String PREF_MIN_DOWNLOAD_PERIOD_MS_DEFAULT = "600000"; // 10 minutes

    /**
     * The default is declared before its key here; reinitialize matches each field name on its
     * own, so the order of a pair makes no difference.
     */
    protected static final Boolean PREF_RECORD_RAW_SENSOR_DEFAULT = false;
    protected static final String PREF_RECORD_RAW_SENSOR_KEY = "filterengine_raw_mode_enabled";

    protected static final String PREF_GPS_ON_DUTY_CYCLE_MS_KEY = "gps_on_duty_cycle_msec";
    protected static final String PREF_GPS_ON_DUTY_CYCLE_MS_DEFAULT = "10000";

    protected static final String PREF_GPS_OFF_DUTY_CYCLE_MS_KEY = "gps_off_duty_cycle_msec";
    protected static final String PREF_GPS_OFF_DUTY_CYCLE_MS_DEFAULT = "50000";

    protected static final String PREF_GPS_START_TIMEOUT_MS_KEY = "gps_start_timeout_msec";
    protected static final String PREF_GPS_START_TIMEOUT_MS_DEFAULT = "45000";

    protected static final String PREF_GPS_MONITOR_MAX_SNR_INDOORS_KEY = "gps_monitor_max_snr_indoors";
    protected static final String PREF_GPS_MONITOR_MAX_SNR_INDOORS_DEFAULT = "18.0";

    protected static final String PREF_GPS_MONITOR_INDOOR_TIMEOUT_MS_KEY = "gps_monitor_indoor_timeout_ms";
    protected static final String PREF_GPS_MONITOR_INDOOR_TIMEOUT_MS_DEFAULT = "600000";

    protected static final String PREF_NETLOC_MIN_DISTANCE_METERS_KEY = "netloc_min_distance_meters"; // network location min distance in meters
    protected static final String PREF_NETLOC_MIN_DISTANCE_METERS_DEFAULT = "0";

    protected static final String PREF_NETLOC_MIN_TIME_MSEC_KEY = "netloc_min_time_ms"; // network location min time in ms
    protected static final String PREF_NETLOC_MIN_TIME_MSEC_DEFAULT = "30000";

    protected static final String PREF_MAX_VIEW_LOCATIONS_KEY = "max_view_locations"; // largest number of locations a map view can show
    protected static final String PREF_MAX_VIEW_LOCATIONS_DEFAULT = "250";

    protected static final String PREF_SERVICE_FOREGROUND_KEY = "run_service_foreground"; // should the service always run in the foreground
    protected static final Boolean PREF_SERVICE_FOREGROUND_DEFAULT = false;

    protected static final String PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_KEY = "run_service_foreground_memory_class_max"; // memory classes (MB) below this run the service in the foreground
    protected static final String PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_DEFAULT = "128";

    protected static final String PREF_WIFI_SCAN_PERIOD_DRIVING_KEY = "wifi_scan_period_driving";
    protected static final String PREF_WIFI_SCAN_PERIOD_DRIVING_DEFAULT = "300000"; // in milliseconds (5 minutes)

    protected static final String PREF_WIFI_SCAN_PERIOD_BACKGROUND_KEY = "wifi_scan_period_background";
    protected static final String PREF_WIFI_SCAN_PERIOD_BACKGROUND_DEFAULT = "900000"; // 15 minutes

    protected static final String PREF_WIFI_MAX_LOGGED_AP_NUM_KEY = "wifi_max_logger_ap_num";
    protected static final String PREF_WIFI_MAX_LOGGED_AP_NUM_DEFAULT = "5";

    protected static final String PREF_PING_PERIOD_BACKGROUND_KEY = "ping_period_background";
    protected static final String PREF_PING_PERIOD_BACKGROUND_DEFAULT = "1800000"; // 30 minutes

    protected static final String PREF_PING_DEADLINE_SEC_KEY = "ping_deadline_sec";
    protected static final String PREF_PING_DEADLINE_SEC_DEFAULT = "5"; // 5 seconds

    protected static final String PREF_BATTERY_MEASUREMENT_PERIOD_BACKGROUND_KEY = "battery_measurement_period_background";
    protected static final String PREF_BATTERY_MEASUREMENT_PERIOD_BACKGROUND_DEFAULT = "1800000"; // 30 minutes

    protected static final String PREF_BATTERY_MEASUREMENT_PERIOD_DRIVING_KEY = "battery_measurement_period_driving";
    protected static final String PREF_BATTERY_MEASUREMENT_PERIOD_DRIVING_DEFAULT = "1800000"; // 30 minutes

    protected static final String PREF_MIN_DRIVING_UPLOAD_PERIOD_MIN_KEY = "min_driving_upload_period_min";
    protected static final String PREF_MIN_DRIVING_UPLOAD_PERIOD_MIN_DEFAULT = "15"; // upload every 15 minutes if driving

    protected static final String PREF_MIN_SPEED_TO_SHOW_UNSCORED_TRIP_KEY = "min_speed_to_show_unscored_trip";
    protected static final String PREF_MIN_SPEED_TO_SHOW_UNSCORED_TRIP_DEFAULT = "6.7";

    protected static final String PREF_DATAMANAGER_CONFIG_UPDATE_DELAY_MSECS_KEY = "datamanager_config_update_delay";
    protected static final String PREF_DATAMANAGER_CONFIG_UPDATE_DELAY_MSECS_DEFAULT = "43200000"; // half a day

    protected static final String PREF_CLOG_TIME_BEFORE_SHIP_MS_KEY = "clog_time_before_ship_msecs";
    protected static final String PREF_CLOG_TIME_BEFORE_SHIP_MS_DEFAULT = "21600000"; // six hours

    protected static final String PREF_DRIVE_DETECTOR_Z_STILL_KEY = "drive_detector_z_still"; // for a 10s segment, 90% of frames should be still
    protected static final String PREF_DRIVE_DETECTOR_Z_STILL_DEFAULT = "90";

    protected static final String PREF_DRIVE_DETECTOR_S_THR_S_KEY = "drive_detector_s_thr_s"; // start-of-driving 10s accelerometer variance threshold
    protected static final String PREF_DRIVE_DETECTOR_S_THR_S_DEFAULT = "50";

    protected static final String PREF_DRIVE_DETECTOR_B_S_KEY = "drive_detector_b_s"; // start-of-driving no. of frames required out of 10s segment
    protected static final String PREF_DRIVE_DETECTOR_B_S_DEFAULT = "20";

    protected static final String PREF_DRIVE_DETECTOR_S_THR_E_KEY = "drive_detector_s_thr_e"; // end-of-driving 10s accelerometer variance threshold
    protected static final String PREF_DRIVE_DETECTOR_S_THR_E_DEFAULT = "150";

    protected static final String PREF_DRIVE_DETECTOR_B_E_KEY = "drive_detector_b_e"; // end-of-driving no. of frames required out of 10s segment
    protected static final String PREF_DRIVE_DETECTOR_B_E_DEFAULT = "90";

    protected static final String PREF_DRIVE_DETECTOR_C_MIN_IN_VEHICLE_KEY = "drive_detector_c_min_in_vehicle"; // end-of-driving min confidence for in vehicle
    protected static final String PREF_DRIVE_DETECTOR_C_MIN_IN_VEHICLE_DEFAULT = "1";

    protected static final String PREF_DRIVE_DETECTOR_PERIODIC_CHECK_MS_KEY = "drive_detector_periodic_check_ms";
    protected static final String PREF_DRIVE_DETECTOR_PERIODIC_CHECK_MS_DEFAULT = "300000"; // 5 minutes

    protected static final String PREF_DRIVE_DETECTOR_MIN_BATTERY_LEVEL_TO_START_DRIVE_KEY = "drive_detector_min_battery_level_to_start_drive";
    protected static final String PREF_DRIVE_DETECTOR_MIN_BATTERY_LEVEL_TO_START_DRIVE_DEFAULT = "10";

    protected static final String PREF_DRIVE_DETECTOR_NO_START_IF_WIFI_CONNECTED_KEY = "no_start_if_wifi_connected";
    /**
     * Held as the string "true" rather than a Boolean, and its key is not in applyJsonConfig's
     * boolean list, so a JSON value for it is stored as text and can be read with getBooleanPref.
     */
    protected static final String PREF_DRIVE_DETECTOR_NO_START_IF_WIFI_CONNECTED_DEFAULT = "true";

    protected static final String PREF_DRIVE_DETECTOR_IN_DRIVE_ACTIVITY_CHECK_MS_KEY = "drive_detector_in_drive_activity_check_ms_key";
    protected static final String PREF_DRIVE_DETECTOR_IN_DRIVE_ACTIVITY_CHECK_MS_DEFAULT = "180000"; // 3 minutes

    protected static final String PREF_DRIVE_DETECTOR_STOP_IF_NO_LOCATION_MS_KEY = "drive_detector_stop_if_no_location_ms_key";
    protected static final String PREF_DRIVE_DETECTOR_STOP_IF_NO_LOCATION_MS_DEFAULT = "300000"; // 5 minutes

    protected static final String PREF_DRIVE_DETECTOR_RECENT_GPS_WINDOW_MS_KEY = "drive_detector_recent_gps_window_ms";
    protected static final String PREF_DRIVE_DETECTOR_RECENT_GPS_WINDOW_MS_DEFAULT = "300000"; // 5 minutes

    protected static final String PREF_STOP_IF_RECENT_DISTANCE_LESS_THAN_X_METERS_KEY = "drive_detector_stop_if_recent_distance_less_than_x_meters";
    protected static final String PREF_STOP_IF_RECENT_DISTANCE_LESS_THAN_X_METERS_DEFAULT = "250";

    protected static final String PREF_DRIVE_DETECTOR_ASSUME_STILL_AFTER_MS_KEY = "drive_detector_assume_still_after_ms";
    protected static final String PREF_DRIVE_DETECTOR_ASSUME_STILL_AFTER_MS_DEFAULT = "299000"; // 5 minutes - 1 second

    protected static final String PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_KEY = "use_netloc_override";
    /**
     * Like the Wi-Fi start rule above, this flag is a string, so a JSON override is saved with
     * putString rather than putBoolean.
     */
    protected static final String PREF_DRIVE_DETECTOR_USE_NETLOC_OVERRIDE_GOOGLE_PLAY_DEFAULT = "true";

    protected static final String PREF_DRIVE_DETECTOR_NETLOC_OVERRIDE_GOOGLE_PLAY_DELAY_SEC_KEY = "netloc_override_delay_sec";
    protected static final String PREF_DRIVE_DETECTOR_NETLOC_OVERRIDE_GOOGLE_PLAY_DELAY_SEC_DEFAULT = "120";

    // key thresholds used for energy-saving processing
    protected static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_RAMP_THR_KEY = "drive_detector_trafficmonitor_ramp_thr"; //	ms2 ; trigger for sending to gps drivemonitor
    protected static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_RAMP_THR_DEFAULT = "25000";

    protected static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_CHECKDUR_KEY = "drive_detector_trafficmonitor_gps_checkdur"; //	ms2 ; GMG check dur
    protected static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_CHECKDUR_DEFAULT = "20000";

    protected static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_INTERSAMPLE_TIME_KEY = "drive_detector_trafficmonitor_gps_intersample_time"; //	ms	; intersample time - if less return true
    protected static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPS_INTERSAMPLE_TIME_DEFAULT = "2000";

    protected static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_NONZERO_THR_KEY = "drive_detector_trafficmonitor_gpsspd_nonzero_thr";// 	m/s 	; (part of isTrafficEpisode) - if this fraction of samples have nonzero speed then send to trafficstate;
    protected static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_NONZERO_THR_DEFAULT = "3";

    protected static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_THR_KEY = "drive_detector_trafficmonitor_gpsspd_thr"; //	m/s	; part of isTrafficEpisode
    protected static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_GPSSPD_THR_DEFAULT = "2";

    protected static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_S_THR_KEY = "drive_detector_trafficmonitor_s_thr"; //	% 	; part of isTrafficEpisode
    protected static final String PREF_DRIVE_DETECTOR_TRAFFICMONITOR_S_THR_DEFAULT = "50";

    protected static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_CHECKDUR_KEY = "drive_detector_startmonitor_gps_checkdur";  //	ms2 ;	--- to make GPS run for this dur before sending to gps_startmonitor
    protected static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_CHECKDUR_DEFAULT = "30000";

    protected static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_INTERSAMPLE_TIME_KEY = "drive_detector_startmonitor_gps_intersample_time";//	ms		; gps intersample time - if less return true
    protected static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPS_INTERSAMPLE_TIME_DEFAULT = "1000";

    protected static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_NONZERO_THR_KEY = "drive_detector_startmonitor_gpsspd_nonzero_thr";//	m/s 		; fraction of arrayElements required to be nonzero speed for start-trigger
    protected static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_NONZERO_THR_DEFAULT = "3";

    protected static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_SPD_THR_KEY = "drive_detector_startmonitor_gpsspd_spd_thr";//	m/s	 	; speed threshold for start-driving state - if all speeds are below this threshold, return false
    protected static final String PREF_DRIVE_DETECTOR_STARTMONITOR_GPSSPD_SPD_THR_DEFAULT = "3";

    protected static final String PREF_DRIVE_DETECTOR_STARTMONITOR_S_THR_KEY = "drive_detector_startmonitor_s_thr"; //	%; part of start_driving - sensor test  	; part of isTrafficEpisode
    protected static final String PREF_DRIVE_DETECTOR_STARTMONITOR_S_THR_DEFAULT = "30";

    protected static final String PREF_DRIVE_DETECTOR_STARTMONITOR_TIMEOUT_KEY = "drive_detector_startmonitor_timeout_key";
    protected static final String PREF_DRIVE_DETECTOR_STARTMONITOR_TIMEOUT_DEFAULT = "120000";//2 min

    //weights
    protected static final String PREF_DRIVE_DETECTOR_W_ON_FOOT_KEY="drive_detector_w_on_foot";
    /**
     * The weights are signed decimal strings. getFloatPref turns "-0.1" into -0.1f, whereas
     * getIntPref would fail to parse "0.8" and return its fallback.
     */
    protected static final String PREF_DRIVE_DETECTOR_W_ON_FOOT_DEFAULT="0.8";

    protected static final String PREF_DRIVE_DETECTOR_W_ON_BICYCLE_KEY="drive_detector_w_on_bicycle";
    protected static final String PREF_DRIVE_DETECTOR_W_ON_BICYCLE_DEFAULT="0.2";

    protected static final String PREF_DRIVE_DETECTOR_W_STILL_D_KEY="drive_detector_w_still_d";
    protected static final String PREF_DRIVE_DETECTOR_W_STILL_D_DEFAULT="-0.1";

    protected static final String PREF_DRIVE_DETECTOR_W_STILL_U_KEY="drive_detector_w_still_u";
    protected static final String PREF_DRIVE_DETECTOR_W_STILL_U_DEFAULT="0.5";

    protected static final String PREF_DRIVE_DETECTOR_W_TILTING_KEY="drive_detector_w_tilting";
    protected static final String PREF_DRIVE_DETECTOR_W_TILTING_DEFAULT="0.1";

    protected static final String PREF_DRIVE_DETECTOR_W_UNKNOWN_KEY="drive_detector_w_unknown";
    protected static final String PREF_DRIVE_DETECTOR_W_UNKNOWN_DEFAULT="0.2";

    protected static final String PREF_TAG_UUID_KEY = "tag_uuid";
    protected static final String PREF_TAG_UUID_DEFAULT = "340000dd353540769f8925d62271ad95"; // 340000dd-3535-4076-9f89-25d62271ad95
    protected static final String PREF_TAG_MAN_CODE_KEY = "tag_broadcast_man_code";
    protected static final String PREF_TAG_MAN_CODE_DEFAULT = "76"; // 76 = 0x4c

    protected static final String PREF_TAG_STOLEN_UUID_KEY = "svr_tag_uuid";
    protected static final String PREF_TAG_STOLEN_UUID_DEFAULT = "37E3C199E7444F8EAAFC9D12E0398C92"; // 37E3C199-E744-4F8E-AAFC-9D12E0398C92

    /**
     * Private, so reinitialize skips it and applyJsonConfig drops it from a JSON document. It has
     * no default of its own; getSVRTagCode falls back to PREF_TAG_MAN_CODE_DEFAULT when it is
     * absent.
     */
    private static final String PREF_TAG_STOLEN_MAN_CODE_KEY = "svr_tag_broadcast_man_code";

    /**
     * There is no default constant for this key; getTagManData supplies a literal fallback string
     * instead.
     */
    protected static final String PREF_TAG_MANUFACTURE_DATA_KEY = "tag_man_data";

    protected static final String PREF_TAG_STOLEN_MAN_DATA_KEY = "svr_tag_man_data";
    /**
     * Same string as the literal fallback used by getSVRTagManData, so that getter returns this
     * text whether or not the key is stored.
     */
    protected static final String PREF_TAG_STOLEN_MAN_DATA_DEFAULT = "021537e3c199e7444f8eaafc9d12e0398c";

    protected static final String PREF_IS_RESTARTABLE_MAX_MINUTES_KEY = "is_restartable_max_minutes";
    protected static final String PREF_IS_RESTARTABLE_MAX_MINUTES_DEFAULT = "10";

    protected static final String PREF_RECORD_MAGNETOMETER_KEY = "sensor_mag_enabled";
    protected static final Boolean PREF_RECORD_MAGNETOMETER_DEFAULT = false;
    protected static final String PREF_RECORD_PRESSURE_KEY = "sensor_pressure_enabled";
    protected static final Boolean PREF_RECORD_PRESSURE_DEFAULT = false;

    protected static final String PREF_SVR_LOCATION_TIMEOUT_KEY = "svr_location_timeout";
    protected static final String PREF_SVR_LOCATION_TIMEOUT_DEFAULT = "120000"; // 2 minutes in millis
    protected static final String PREF_SVR_SUPPRESS_PERIOD_KEY = "svr_suppress_period";
    protected static final String PREF_SVR_SUPPRESS_PERIOD_DEFAULT = "300000"; // 5 minutes in millis

    // private keys are not collected by reinitialize and cannot be overridden by a JSON configuration
    private static final String PREF_WIFI_ONLY_UPLOAD_KEY = "wifi_only_upload_enabled";
    private static final String PREF_DEVICE_ID_KEY = "device_id";
    private static final String PREF_USER_ID_KEY = "user_id";
    private static final String PREF_ACTIVE_DRIVE_DETECTOR_KEY = "active_drive_detector";
    private static final String PREF_API_KEY = "api_key";
    private static final String PREF_APP_VERSION_KEY = "app_version";
    private static final String PREF_APP_VERSION_CODE_KEY = "app_version_code";
    private static final String PREF_IS_DRIVEWELL_SERVICE_RELEASE_KEY = "is_drivewell_service_release";
    private static final String PREF_STANDALONE_MODE_KEY = "standalone_mode";

    /**
     * In this class it is assigned only by customizeService and is never written to the
     * preferences, so getValidCountries returns null on a fresh instance until customizeService
     * has run.
     */
    Set<String> validCountries;

    private final Context appContext;
    private final SharedPreferences prefs;
    /**
     * Maps each collected constant's name to its value, which is a String or a boxed Boolean. It
     * is rebuilt from scratch by every reinitialize call, and applyJsonConfig searches its values
     * to decide which JSON keys to accept.
     */
    HashMap<String, Object> configValues;
    /**
     * Private app directory named config. applyJsonConfig saves one copy of the JSON document per
     * configuration version here.
     */
    private final File configDir;

    /**
     * prefs and configDir are assigned before reinitialize runs because its bootstrap helpers read
     * and write prefs.
     */
    public DriveWellConfiguration(Context context) {
        appContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        configDir = context.getDir("config", Context.MODE_PRIVATE);
        reinitialize(context);
    }

    /**
     * Runs the three preference bootstraps first, then rebuilds configValues. Each bootstrap
     * writes only when its stored value is missing or out of date. Calling it again keeps an
     * existing device id and foreground flag, and it replaces the map rather than merging into it.
     */
    @Override
    public void reinitialize(Context context) {
        storeAppVersion(context);
        ensureDeviceId(context);
        initServiceForeground(context);

        configValues = new HashMap<>();
        // getDeclaredFields lists only the fields declared in this class, so constants added in a
        // subclass are not collected.
        Field[] fields = DriveWellConfiguration.class.getDeclaredFields();
        // Both patterns require the name to start with PREF. For example,
        // PREF_GPS_SAMPLING_MODE_KEY matches the KEY pattern and PREF_GPS_SAMPLING_MODE_DEFAULT
        // matches the DEFAULT pattern, while WIFI_ONLY_UPLOAD_DEFAULT and TAG match neither.
        final Pattern DEFAULT_PATTERN_STRING = Pattern.compile("^(PREF.*)DEFAULT$");
        final Pattern KEY_PATTERN_STRING = Pattern.compile("^(PREF.*)KEY$");
        for (Field field: fields) {
            // A private static final constant has modifiers 2+8+16 = 26 and therefore reaches
            // continue. This keeps the identity and state keys listed below out of configValues.
            int modifier = field.getModifiers();
            // protected static final (4+8+16 = 28) or public static final (1+8+16 = 25)
            if (modifier != 28 && modifier!=25) {
                continue;
            }
            String name = field.getName();
            Pattern pattern = DEFAULT_PATTERN_STRING;
            Matcher matcher_d = pattern.matcher(name);
            pattern = KEY_PATTERN_STRING;
            Matcher matcher_k = pattern.matcher(name);
            // With ||, the DEFAULT matcher runs only when the KEY matcher fails; no name can end
            // with both suffixes.
            if (matcher_k.find() || matcher_d.find()) {
                try {
                    // get(null) works because every accepted field is static. applyJsonConfig
                    // later compares JSON keys against the stored value, not against the
                    // constant's name.
                    configValues.put(name, field.get(null));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "should not get IllegalArgumentException " + e.getMessage());
                } catch (IllegalAccessException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * apply writes to disk in the background, but SharedPreferences updates its in-memory copy
     * first, so a read right after this returns the new value.
     */
    private void putBooleanPref(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /*
     * Applies the known keys of a JSON configuration to the preferences and keeps a copy
     * of the JSON per configuration version.
     */
    protected final void applyJsonConfig(String json)
    {
        Gson gson = new Gson();
        // Every JSON value is read as a String, so a number 5 arrives as "5" and true as "true". A
        // nested object or array makes fromJson throw a JsonSyntaxException, which is a
        // JsonParseException and ends in the RuntimeException below.
        Type hashmapType = new TypeToken<HashMap<String, String>>() {}.getType();
        HashMap<String, String> keyValues;

        try {
            // fromJson returns null for empty input, so the result is checked as well
            keyValues = gson.fromJson(json, hashmapType);
        }
        catch (JsonParseException e) {
            throw new RuntimeException("Could not parse configuration from JSON string.");
        }

        if (keyValues == null) {
            throw new RuntimeException("Could not parse configuration from JSON string.");
        }

        HashMap<String, Object> persistedMap = new HashMap<>();

        // The version defaults to 1 when the document lacks config_version and is used here only
        // to name the saved copy. config_version is itself a collected key, so its value is also
        // written to the preferences below.
        int version=1;
        if (!keyValues.containsKey(PREF_CONFIG_VERSION_KEY)) {
            CLog.w(TAG, "Missing version key");
        }
        else {
            try {
                version = Integer.parseInt(keyValues.get(PREF_CONFIG_VERSION_KEY));
            }
            catch (NumberFormatException e) {
                CLog.e(TAG, "Config version not integer");
                throw new RuntimeException("Value of config_version key must be an integer.");
            }
        }

        // Keys are accepted by value lookup: a JSON key survives only if it equals the value of
        // some collected constant. For example, "gps_mode" is kept, while "device_id" and
        // "api_key" are dropped silently because their constants are private.
        for (String key : keyValues.keySet()) {
            if (configValues.values().contains(key)) {
                // The listed keys are stored as real booleans so that prefs.getBoolean readers
                // such as isRawRecordModeEnabled and isManualRecordEnabled can read them. Every
                // other accepted key is stored as the raw string.
                if (key.equals(PREF_RECORD_RAW_SENSOR_KEY)
                        || key.equals(PREF_ENABLE_AR_DRIVE_DETECTOR_KEY)
                        || key.equals(PREF_ENABLE_FE_DRIVE_DETECTOR_KEY)
                        || key.equals(PREF_ENABLE_BTLE_TAG_KEY)
                        || key.equals(PREF_NETLOC_MODE_KEY)
                        || key.equals(PREF_USE_BLUETOOTH_KEY)
                        || key.equals(PREF_BLUETOOTH_DISCOVERY_ENABLE_KEY)
                        || key.equals(PREF_ENABLE_AUDIO_DATA_KEY)
                        || key.equals(PREF_ENABLE_DEVELOPER_OPTIONS_KEY)
                        || key.equals(PREF_ENABLE_PLUGGEDIN_DRIVE_DETECTOR_KEY)
                        || key.equals(PREF_USER_ACTIVITY_USE_STILL_ONLY_KEY)
                        || key.equals(PREF_ENABLE_MANUAL_RECORD_KEY)
                        || key.equals(PREF_ENABLE_SVR_KEY)
                        ) {

                    // "true" and "on" give true. "false", "off" and any other text, such as "yes",
                    // give false because value starts as false.
                    Boolean value = false;
                    if (keyValues.get(key).equals("true") || keyValues.get(key).equals("on"))
                        value = true;
                    else if (keyValues.get(key).equals("false") || keyValues.get(key).equals("off"))
                        value = false;
                    persistedMap.put(key, value);

                } else {
                    persistedMap.put(key, keyValues.get(key));
                }
            }
        }

        // The preferences are written before the file copy, so a failed file write still leaves
        // the new settings in effect.
        saveOverrides(persistedMap);

        // keep a copy of the configuration for this version
        final File config_file = new File(configDir, "" + version);
        // An existing file is never overwritten. A later document with the same version still
        // updates the preferences, but the first saved copy stays.
        if(!config_file.exists())
        {
            try {
                FileWriter f = new FileWriter(config_file);
                f.write(json);
                f.close();
            } catch (IOException e) {
                CLog.e(TAG, "can't save configuration");
            }
        }
    }


    /**
     * Builds a log string while copying the input, then writes every entry through one editor.
     * commit writes synchronously, so the values are persisted before the summary is logged, e.g.
     * " gps_mode=keep_on svr_enabled=true" in map iteration order.
     */
    private void saveOverrides(HashMap<String, Object> inMap) {
        HashMap<String, Object> map = new HashMap<>();
        String logStr = "";
        for (Map.Entry<String,Object> tuple : inMap.entrySet()) {
            String key = tuple.getKey();
            Object obj = tuple.getValue();
            logStr +=" " + key + "=" + obj;
            map.put(key, obj);
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String,Object> tuple : map.entrySet()) {
            String key = tuple.getKey();
            Object obj = tuple.getValue();
            // The branch is chosen by runtime type. applyJsonConfig supplies Boolean values for
            // its listed keys, which go to putBoolean, and String values for the rest, which go to
            // putString.
            if (obj instanceof Boolean) {
                editor.putBoolean(key, (boolean) obj);
            } else if (obj instanceof Integer) {
                editor.putInt(key, (int) obj);
            } else if (obj instanceof Double) {
                editor.putFloat(key, (float) obj);
            } else {
                editor.putString(key, (String) obj);
            }
        }
        editor.commit();
        CLog.i(TAG, "configuration updated, overrides: " + logStr);
    }

    @Override
    public boolean isUploadOnWifiOnly()
    {
        // The key is private, so a JSON configuration cannot change it; in this class only
        // setUploadOnWifiOnly writes it.
        return prefs.getBoolean(PREF_WIFI_ONLY_UPLOAD_KEY, WIFI_ONLY_UPLOAD_DEFAULT);
    }

    @Override
    public void setUploadOnWifiOnly(boolean enabled)
    {
        // Comparing first avoids a broadcast when nothing changes. Listeners get the
        // UPLOAD_ON_WIFI_SETTING_CHANGED action, qualified through IntentResolver, with no extras.
        if (isUploadOnWifiOnly()!=enabled) {
            putBooleanPref(PREF_WIFI_ONLY_UPLOAD_KEY, enabled);

            Intent intent = new Intent(IntentResolver.qualifyAction(appContext, "action.UPLOAD_ON_WIFI_SETTING_CHANGED"));
            appContext.sendBroadcast(intent);
        }
    }
    @Override
    public boolean isServiceForeground() {
        return prefs.getBoolean(PREF_SERVICE_FOREGROUND_KEY, PREF_SERVICE_FOREGROUND_DEFAULT);
    }
    @Override
    public void setServiceForeground(boolean run_foreground) {
        // Only a real change is logged, saved and announced with UI_SETTING_CHANGED. Once a value
        // is stored here, initServiceForeground no longer recomputes it from the memory class.
        if (run_foreground!=this.isServiceForeground()) {
            CLog.i(TAG, "setServiceForeground changing to " + run_foreground);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_SERVICE_FOREGROUND_KEY, run_foreground);
            editor.apply();

            Intent intent = new Intent(IntentResolver.qualifyAction(appContext, "action.UI_SETTING_CHANGED"));
            appContext.sendBroadcast(intent);
        }
    }

    @Override
    public boolean isPanicButtonEnabled() {
        return prefs.getBoolean(PREF_PANIC_BUTTON_ENABLED_KEY, PREF_PANIC_BUTTON_ENABLED_DEFAULT);
    }
    /**
     * Unlike setServiceForeground, this setter writes and broadcasts UI_SETTING_CHANGED even when
     * the stored value is already the same.
     */
    @Override
    public void setPanicButtonEnabled(boolean run) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_PANIC_BUTTON_ENABLED_KEY, run);
        editor.apply();

        Intent intent = new Intent(IntentResolver.qualifyAction(appContext, "action.UI_SETTING_CHANGED"));
        appContext.sendBroadcast(intent);
    }

    @Override
    public DriveDetectorType getActiveDriveDetector() {
        // Falls back to code 0 when nothing is stored; DriveDetectorType.getEnum decides which
        // detector that code maps to.
        int code = prefs.getInt(PREF_ACTIVE_DRIVE_DETECTOR_KEY, 0);
        return DriveDetectorType.getEnum(code);
    }

    @Override
    public boolean setActiveDriveDetector(DriveDetectorType det) {
        // Requesting TAG below API 18 returns false and stores nothing. Requesting the detector
        // that is already active returns true without writing or broadcasting.
        if (det==DriveDetectorType.TAG && !deviceSupportsBTLE()) {
            return false;
        }
        if (det == getActiveDriveDetector()) {
            // nothing changed, don't send event
            CLog.i(TAG, "setActiveDriveDetector already active=" + det);
            return true;
        }

        // Only a real change stores the numeric code from DriveDetectorType.getCode and broadcasts
        // CONFIGURATION_CHANGED.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_ACTIVE_DRIVE_DETECTOR_KEY, DriveDetectorType.getCode(det));
        editor.apply();
        Intent intent = new Intent(IntentResolver.qualifyAction(appContext, "action.CONFIGURATION_CHANGED"));
        appContext.sendBroadcast(intent);
        return true;
    }
    @Override
    public void setDriveDetectionActive(boolean active) {
        // This uses the same key that a JSON configuration or the default true feeds into
        // isDriveDetectionActive. The broadcast is sent only when the value actually flips.
        if (active != isDriveDetectionActive()) {
            CLog.i(TAG, "setDriveDetectionActive " + active);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_ENABLE_ANY_DRIVE_DETECTION_KEY, active);
            editor.apply();
            Intent intent = new Intent(IntentResolver.qualifyAction(appContext, "action.CONFIGURATION_CHANGED"));
            appContext.sendBroadcast(intent);
        }
    }
    @Override
    public boolean isDriveDetectionActive() {
        return prefs.getBoolean(PREF_ENABLE_ANY_DRIVE_DETECTION_KEY, PREF_ENABLE_ANY_DRIVE_DETECTION_DEFAULT);
    }

    @Override
    public boolean isRawRecordModeEnabled() {
        return prefs.getBoolean(PREF_RECORD_RAW_SENSOR_KEY, PREF_RECORD_RAW_SENSOR_DEFAULT);
    }

    @Override
    public boolean isManualRecordEnabled() {
        return prefs.getBoolean(PREF_ENABLE_MANUAL_RECORD_KEY, PREF_ENABLE_MANUAL_RECORD_DEFAULT);
    }

    @Override
    public String getDeviceID() {
        // The empty-string fallback is the value ensureDeviceId tests to decide whether a new id
        // must be generated.
        return prefs.getString(PREF_DEVICE_ID_KEY, "");
    }

    /**
     * Creates and stores a device id if none is saved yet.
     */
    private void ensureDeviceId(Context context) {
        String deviceId = prefs.getString(PREF_DEVICE_ID_KEY, "");
        if (deviceId.equals("")) {
            // perform the work of putting the deviceid into prefs
            final String DEVICE_ID_SEED = "7n}.w<vw!UE4Pqa";
            SharedPreferences.Editor editor = prefs.edit();
            deviceId = generateDeviceId(context, DEVICE_ID_SEED);
            editor.putString(PREF_DEVICE_ID_KEY, deviceId);

            // The manifest API key is copied only when the id is first created, and only if no key
            // is stored yet. customizeService later replaces it through putCmtApiKey if its key
            // differs.
            if (!prefs.contains(PREF_API_KEY)) {
                putApiKeyFromManifest(context, editor);
            }

            // The id, and the API key if staged, are committed together and synchronously before
            // reinitialize continues.
            editor.commit();
            CLog.i(TAG, "created deviceid " + StringUtils.getShortenedString(deviceId));
        }
    }

    /**
     * Decides only when the flag is missing. With the default limit "128", a memory class of 96
     * gives 96 < 128, so the service runs in the foreground; a class of 256 gives false. A
     * non-numeric limit falls back to 128, and a negative limit is clamped to 0, which makes the
     * flag false.
     */
    private void initServiceForeground(Context context) {
        if (!prefs.contains(PREF_SERVICE_FOREGROUND_KEY)) {
            // run in foreground if the memory class is below the configured maximum
            int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

            int min = getIntPref(prefs, 128, PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_KEY, PREF_SERVICE_FOREGROUND_MEMORY_CLASS_MAX_DEFAULT);
            boolean runInForeground = memClass < min;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_SERVICE_FOREGROUND_KEY, runInForeground);
            editor.apply();
            CLog.i(TAG, "initServiceForeground " + runInForeground + " " + memClass + "/" + min);
        }
    }

    /**
     * Reads the key from the meta-data entry named com.talvario.api_key; if that entry is
     * absent, getString yields null and null is written.
     */
    private void putApiKeyFromManifest(Context context, SharedPreferences.Editor editor) {
        // In Android Manifest, set the android:name of <meta-data> to com.talvario.api_key
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String apiKey = bundle.getString("com.talvario.api_key");
            editor.putString(PREF_API_KEY, apiKey);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to find "+e);
        }
    }

    /**
     * Stages the key in the caller's editor without applying it; customizeService applies that
     * editor at its end. A null key, or one equal to the stored key, changes nothing.
     */
    private void putCmtApiKey(String apiKey, SharedPreferences.Editor editor) {
        if (apiKey!=null && !apiKey.equals(prefs.getString(PREF_API_KEY, null))) {
            editor.putString(PREF_API_KEY, apiKey);
            CLog.i(TAG, "setCmtApiKey: new key " + StringUtils.getShortenedString(apiKey));
        }
    }

    /**
     * Picks one source in priority order. It first tries the telephony device id, which needs a
     * TelephonyManager, the READ_PHONE_STATE permission and a non-empty value. Otherwise it uses
     * ANDROID_ID, and if that is also empty it uses a random UUID. The source, the package name
     * and the seed are concatenated and SHA-1 hashed, so identical inputs give an identical id,
     * while the random branch differs on each call.
     */
    private final String generateDeviceId(Context context, String seed) {
        String telephony_deviceid = null;
        String android_id = null;
        String random_id = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm!=null && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (tm.getDeviceId()!=null) {
                telephony_deviceid = tm.getDeviceId();
                if (telephony_deviceid!=null && !telephony_deviceid.isEmpty()) {
                    CLog.i(TAG, "generating deviceid with telephony");
                } else {
                    telephony_deviceid = null;
                }
            }
        }
        // Recomputed after the ANDROID_ID step so that the random branch runs only when both the
        // telephony id and ANDROID_ID are null or empty.
        boolean does_not_have_id = telephony_deviceid == null || telephony_deviceid.isEmpty();

        if (does_not_have_id) {
            android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (android_id!=null && !android_id.isEmpty()) {
                CLog.i(TAG, "generating deviceid with ANDROID_ID");
            }
        }

        does_not_have_id = (telephony_deviceid == null || telephony_deviceid.isEmpty())
                && (android_id == null || android_id.isEmpty());
        if (does_not_have_id) {
            random_id = UUID.randomUUID().toString();
            CLog.i(TAG, "generating deviceid randomly");
        }

        // Null parts become empty strings, so only the chosen source contributes. For example,
        // ANDROID_ID a1b2 yields a1b2 followed by the package name and the seed.
        String identifier = (telephony_deviceid == null ? "" : telephony_deviceid) +
                (android_id == null ? "" : android_id) +
                (random_id == null ? "" : random_id)+
                context.getPackageName() + seed;
        String digest_result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset. bytesToHex then turns the 20-byte SHA-1
            // digest into the stored hex string.
            byte[] digest = md.digest(identifier.getBytes());
            digest_result = bytesToHex(digest);
        } catch (NoSuchAlgorithmException localException) {
            CLog.w(TAG, "could not use SHA to generate deviceid");
        }
        // If SHA-1 is unavailable, the id falls back to a random UUID string, which is not derived
        // from the device identifiers.
        if (digest_result == null)
        {
            CLog.w(TAG, "could not use hashing to generate deviceid");
            digest_result = UUID.randomUUID().toString();
        }

        String final_id = digest_result;
        return final_id;
    }

    @Override
    public String getUserID() {
        // An empty stored id is reported as null; isAuthenticated treats that as signed out unless
        // standalone mode is set.
        String loginId = prefs.getString(PREF_USER_ID_KEY, "");
        if (loginId.equals(""))
            return null;
        return loginId;
    }

    @Override
    public String getTagManData() {
        // The literal is used only when no tag data has been stored; getTagByte converts whichever
        // string this returns.
        return prefs.getString(PREF_TAG_MANUFACTURE_DATA_KEY, "0215340000dd353540769f8925d62271ad");
    }

    @Override
    public String getSVRTagManData() {
        return prefs.getString(PREF_TAG_STOLEN_MAN_DATA_KEY, "021537e3c199e7444f8eaafc9d12e0398c");
    }

    @Override
    public byte[] getSVRTagByte() {
        return hexToBytes(getSVRTagManData());
    }

    @Override
    public byte[] getTagByte() {
        return hexToBytes(getTagManData());
    }

    /**
     * Reads two hex digits per byte, high nibble first. "1f0a" becomes {31, 10}, because 1*16+15 =
     * 31 and 0*16+10 = 10. Character.digit accepts both letter cases. The input must have an even
     * length, since an odd trailing digit makes charAt(i + 1) throw.
     */
    private static byte[] hexToBytes(String manData) {
        int len = manData.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[(i / 2)] = ((byte)((Character.digit(manData.charAt(i), 16) << 4) + Character.digit(manData.charAt(i + 1), 16)));
        }
        return data;
    }

    @Override
    public byte[] getServiceUUIDByte() {
        // The stored UUID has no dashes, so its 32 hex digits convert to a 16-byte array.
        String uuid = this.prefs.getString(PREF_TAG_UUID_KEY, PREF_TAG_UUID_DEFAULT);
        return hexToBytes(uuid);
    }

    @Override
    public byte[] getSvrUUIDByte() {
        String uuid = this.prefs.getString(PREF_TAG_STOLEN_UUID_KEY, PREF_TAG_STOLEN_UUID_DEFAULT);
        return hexToBytes(uuid);
    }

    /**
     * The code is stored as text, so "76" parses to 76, while a non-numeric string logs the error
     * and returns 0. getTagCode below follows the same rules with its own key.
     */
    @Override
    public int getSVRTagCode() {
        int code = 0;
        try
        {
            code = Integer.parseInt(prefs.getString(PREF_TAG_STOLEN_MAN_CODE_KEY, PREF_TAG_MAN_CODE_DEFAULT));
        }
        catch (NumberFormatException e)
        {
            CLog.e("Configuration", "getSVRTagCode", e);
        }
        return code;
    }


    @Override
    public int getTagCode() {
        int code = 0;
        try
        {
            code = Integer.parseInt(prefs.getString(PREF_TAG_MAN_CODE_KEY, PREF_TAG_MAN_CODE_DEFAULT));
        }
        catch (NumberFormatException e)
        {
            CLog.e("Configuration", "getTagCode", e);
        }
        return code;
    }

    @Override
    public boolean isAuthenticated() {
        return getUserID() != null || isStandalone();
    }

    /**
     * commit makes isAuthenticated reflect the new id at once. Putting null removes the key, so
     * getUserID then returns null.
     */
    @Override
    public void setUserID(String userID) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_USER_ID_KEY, userID);
        editor.commit();
        Log.i(TAG, "setUserID");
    }

    @Override
    public String getBackendSystem() {
        // customizeService writes this token and turns a null backend into prod first.
        return prefs.getString(PREF_AWS_TOKEN_KEY, PREF_AWS_TOKEN_DEFAULT);
    }

    @Override
    public boolean hasApiKey() {
        // A key that was never stored reads as empty and counts as missing.
        return !getApiKey().equals("");
    }

    @Override
    public String getApiKey() {
        return prefs.getString(PREF_API_KEY, "");
    }

    @Override
    public boolean isStandalone() {
        return prefs.getBoolean(PREF_STANDALONE_MODE_KEY, false);
    }

    /*
     * Gets the application version from the manifest and stores it in the preferences.
     */
    private void storeAppVersion(Context context)
    {
        // The version name and the version code are compared separately, and each is committed
        // only when it differs from the saved one. If the package lookup fails, an empty name and
        // code 0 are compared instead, which replaces any previously saved version.
        String appVersion = "";
        int appVersionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            appVersion = pInfo.versionName;
            appVersionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // keep the empty appVersion default
        }

        String oldVersion = prefs.getString(PREF_APP_VERSION_KEY, "");
        if (!appVersion.equals(oldVersion)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_APP_VERSION_KEY, appVersion);
            editor.commit();
            Log.i(TAG, "updated saved app version to " + appVersion);
        }

        int oldVersionCode = prefs.getInt(PREF_APP_VERSION_CODE_KEY, 0);
        if (appVersionCode != oldVersionCode) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREF_APP_VERSION_CODE_KEY, appVersionCode);
            editor.commit();
            Log.i(TAG, "updated saved app version code to " + appVersionCode);
        }
    }


    /**
     * Copy all available information of the ServiceConfiguration object for later usage.
     */
    @Override
    public void customizeService(ServiceConfiguration configuration) {
        // All writes except the drive detector are staged in one editor and applied together at
        // the end. setActiveDriveDetector uses its own editor and broadcast, and it is called only
        // when no detector has been saved, so an earlier choice survives later calls.
        Log.v(TAG, "customizeService " + configuration);

        SharedPreferences.Editor editor = prefs.edit();

        DriveDetectorType det = configuration.getDefaultDriveDetector();
        if (det != null) {
            if (!prefs.contains(PREF_ACTIVE_DRIVE_DETECTOR_KEY)) {
                setActiveDriveDetector(det);
            }
        }
        putCmtApiKey(configuration.getCmtApiKey(), editor);
        // The release and standalone flags are rewritten when they are missing or differ from the
        // ServiceConfiguration, so the latest call determines their stored values.
        if ( ! prefs.contains(PREF_IS_DRIVEWELL_SERVICE_RELEASE_KEY)
            || (prefs.getBoolean(PREF_IS_DRIVEWELL_SERVICE_RELEASE_KEY, false) != configuration.isReleaseMode()) ){
            editor.putBoolean(PREF_IS_DRIVEWELL_SERVICE_RELEASE_KEY, configuration.isReleaseMode());
        }
        if ( ! prefs.contains(PREF_STANDALONE_MODE_KEY)
            || (prefs.getBoolean(PREF_STANDALONE_MODE_KEY, false) != configuration.isStandalone()) ){
            editor.putBoolean(PREF_STANDALONE_MODE_KEY, configuration.isStandalone());
        }

        String DEFAULT_VTRACK_BASE_URL = "https://mobile.drive-service.example";
        String aws_token = configuration.getBackendSystem();
        // A null or prod backend keeps the default base URL. Any other token is inserted after
        // "mobile-" in the host name under the same domain; for example, token dev gives the host
        // mobile-dev.
        if (aws_token == null || aws_token.equals("prod")) {
            aws_token = "prod";
            // prod keeps the default base URL
        }
        else {
            DEFAULT_VTRACK_BASE_URL = "https://mobile-" + aws_token + ".drive-service.example";
        }

        // The normalised token is saved, so getBackendSystem returns prod rather than null when
        // the configuration gave none.
        if (! prefs.contains(PREF_AWS_TOKEN_KEY)
            || !aws_token.equals(prefs.getString(PREF_AWS_TOKEN_KEY, null)) ) {
            editor.putString(PREF_AWS_TOKEN_KEY, aws_token);
        }

        // aws region
        String aws_region = configuration.getAwsRegion();
        if (! prefs.contains(PREF_AWS_REGION_KEY)
            || !aws_region.equals(prefs.getString(PREF_AWS_REGION_KEY, null)) ) {
            editor.putString(PREF_AWS_REGION_KEY, aws_region);
        }


        // aws_token to pick the URL of the server (mobile.* or mobile-dev etc.)
        // only override it if it's different, otherwise leave it where it is.
        if (! prefs.contains(PREF_VTRACK_BASE_URL_KEY)
            || !DEFAULT_VTRACK_BASE_URL.equals(prefs.getString(PREF_VTRACK_BASE_URL_KEY, null)) ) {
            // The computed URL replaces any stored URL that differs, so a server_base_url set
            // through applyJsonConfig is overwritten on the next customizeService call.
            editor.putString(PREF_VTRACK_BASE_URL_KEY, DEFAULT_VTRACK_BASE_URL);
        }
        editor.apply();

        // Kept in memory only; unlike the values above, it is not staged in the editor.
        validCountries = configuration.getValidCountries();
    }

    /**
     * The result depends only on the OS API level, not on whether the device has Bluetooth
     * hardware.
     */
    @Override
    public boolean deviceSupportsBTLE()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) { // 18
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return the base URL.
     */
    @Override
    public String getAppServerUrl() {
        // Returns the URL written by customizeService or by a JSON configuration, falling back to
        // the production default when neither has been stored.
        return prefs.getString(PREF_VTRACK_BASE_URL_KEY, PREF_VTRACK_BASE_URL_DEFAULT);
    }

    @Override
    public String getVersion() {
        return prefs.getString(PREF_APP_VERSION_KEY, "")+" "+getVersionTag();
    }


    /**
     * The default tag cmt counts as unset: while the stored tag is still cmt, the backend token is
     * used instead. With version name V and token dev, getVersion returns "V dev"; with a JSON
     * config_tag of beta, it returns "V beta".
     */
    private String getVersionTag() {
        String tag = prefs.getString(PREF_CONFIG_TAG_KEY, PREF_CONFIG_TAG_DEFAULT);
        if (tag.equals(PREF_CONFIG_TAG_DEFAULT)) {
            tag = prefs.getString(PREF_AWS_TOKEN_KEY, PREF_AWS_TOKEN_DEFAULT);
        }
        return tag;
    }

    /**
     * @return the application version from the manifest if this is a release version,
     * or a development string otherwise
     */
    @Override
    public String getProdVersionOrDev()
    {
        // Release mode, which is assumed when the flag was never saved, returns the bare version
        // name. Otherwise the backend token is prefixed, so token dev gives "dev-V".
        String appVersion = prefs.getString(PREF_APP_VERSION_KEY, "");
        if (isReleaseMode()) { // production
            return appVersion;
        }
        else {
            return prefs.getString(PREF_AWS_TOKEN_KEY, "prod")+"-"+appVersion;
        }
    }

    @Override
    public boolean isReleaseMode()
    {
        // Defaults to true, so until customizeService records the flag, the service behaves as a
        // release build and canShowToasts returns false.
        return prefs.getBoolean(PREF_IS_DRIVEWELL_SERVICE_RELEASE_KEY, true);
    }

    @Override
    public int getVersionCode() {
        return prefs.getInt(PREF_APP_VERSION_CODE_KEY, 0);
    }

    /*
     * Pop-up messages are only shown if this is not a release version.
     */
    @Override
    public boolean canShowToasts() {
        if (isReleaseMode()) { // production
            return false;
        }
        return true;
    }

    // convert an array of bytes to a hex string, without zero padding of single digits
    private String bytesToHex(byte[] bytes) {
        // The &255 maps each byte to the range 0..255 first, so byte -1 gives "ff" rather than
        // "ffffffff". Because short values are not padded, {0x0a, 0xff} gives "aff", and a 20-byte
        // SHA-1 digest yields between 20 and 40 characters.
        StringBuffer result = new StringBuffer();
        for (int i = 0 ; i < bytes.length ; i++) {
            result.append(Integer.toHexString(bytes[i]&255));
        }
        return result.toString();
    }

    /**
     * Serializes a profile for the PROFILE_JSON preference with the same rules as the app's own
     * Gson: underscore field names and the Date and TimeZone adapters.
     */
    public static String toJson(Profile profile, Type type) {
        // A new GsonBuilder is created on each call, so the method holds no state and needs no
        // instance.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new DateDeserializer());
        builder.registerTypeAdapter(Date.class, new DateSerializer());
        builder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        builder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
        // For example, a field named startTime is written under the JSON name start_time.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        return builder.create().toJson(profile, type);
    }

    /**
     * Reads the preference with getString, so the value must have been stored as text, as
     * applyJsonConfig does for non-boolean keys. A parse failure falls back to defaultValue, and
     * the result is clamped at zero: "abc" gives defaultValue, "-5" gives 0 and "600000" gives
     * 600000. With null prefs, defaultValue is returned without clamping.
     */
    public static int getIntPref(SharedPreferences prefs, int defaultValue, String key, String stringDefault) {
        int retVal = defaultValue;
        if (prefs != null) {
            try {
                retVal = Integer.parseInt(prefs.getString(key, stringDefault));
            } catch (NumberFormatException e) {
                retVal = defaultValue;
            }
            retVal = Math.max(0, retVal);
        }
        return retVal;
    }

    /**
     * Parses like getIntPref but without the clamp at zero, so "-5" stays -5; "1800000" gives
     * 1800000L.
     */
    public static long getLongPref(SharedPreferences prefs, long defaultValue, String key, String stringDefault) {
        long retVal = defaultValue;
        if (prefs != null) {
            try {
                retVal = Long.parseLong(prefs.getString(key, stringDefault));
            } catch (NumberFormatException e) {
                retVal = defaultValue;
            }
        }
        return retVal;
    }

    /**
     * "6.7" gives 6.7f and "-0.1" gives -0.1f, with no clamp. A parse failure or null prefs gives
     * defaultValue.
     */
    public static float getFloatPref(SharedPreferences prefs, float defaultValue, String key, String stringDefault) {
        float retVal = defaultValue;
        if (prefs != null) {
            try {
                retVal = Float.parseFloat(prefs.getString(key, stringDefault));
            } catch (NumberFormatException e) {
                retVal = defaultValue;
            }
        }
        return retVal;
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, so "on" or "1" read as
     * false rather than defaultValue. When the key is absent, stringDefault is parsed;
     * defaultValue is returned only when prefs is null.
     */
    public static boolean getBooleanPref(SharedPreferences prefs, boolean defaultValue, String key, String stringDefault) {
        boolean retVal = defaultValue;
        if (prefs != null) {
            try {
                retVal = Boolean.parseBoolean(prefs.getString(key, stringDefault));
            } catch (NumberFormatException e) {
                retVal = defaultValue;
            }
        }
        return retVal;
    }
    @Override
    public Set<String> getValidCountries() {
        // Returns the same set reference that the last customizeService call stored, or null
        // before any such call.
        return validCountries;
    }
}
