/*
 * Timestamped snapshot of user and device ids, time zone offset, app and configuration versions,
 * and device build details. Everything is gathered once in the constructor from SharedPreferences,
 * the clock, Build and the package manager.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talvario.drivewell.common.TimeZoneUtils;

public class ConfigTuple extends TimedEvent {
   private static final String TAG = "ConfigTuple";
   /**
    * Format version of this record, always "2".
    */
   final String version = "2";
   final String user_id;
   final String device_id;
   final String utc_offset;
   final String app_version;
   final ConfigTuple$Config config;
   final ConfigTuple$Device device;

   public ConfigTuple(Context context, SharedPreferences preferences, SyncedClock clock) {
      super(clock);
      // Missing preferences become empty strings, while config_version defaults to "1" and
      // config_tag to "cmt".
      this.user_id = preferences.getString("user_id", "");
      this.device_id = preferences.getString("device_id", "");
      // The offset is computed from System.currentTimeMillis, not from the synced clock.
      this.utc_offset = TimeZoneUtils.getTZStringWithDST(System.currentTimeMillis());
      this.app_version = preferences.getString("app_version", "");
      this.config = new ConfigTuple$Config(this, preferences.getString("config_version", "1"), preferences.getString("config_tag", "cmt"));
      int version_google_play_services = -1;

      try {
         // If the com.google.android.gms package is absent, the error is logged and the version
         // stays -1.
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
         version_google_play_services = packageInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
         CLog.e("ConfigTuple", "Failed to access package name", e);
      }

      this.device = new ConfigTuple$Device(this, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.ID, Build.getRadioVersion(), Build.BRAND, Build.VERSION.RELEASE, "" + Build.VERSION.SDK_INT, Build.VERSION.CODENAME, Build.VERSION.INCREMENTAL, version_google_play_services);
   }
}
