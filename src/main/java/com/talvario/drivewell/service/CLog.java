/*
 * Static logger that writes each message both to logcat and to a rotating file obtained from a
 * LogUploader. Until a shipper is set, file lines are buffered in memory, at most 1000 with the
 * oldest dropped, and setLogShipper writes them into the first file. initialize must run first to
 * set the clock, the preferences and the rotation interval. After that, each written line checks
 * whether the interval since the last rotation has passed; if so, it closes the file with a
 * footer, hands it to the shipper and opens a new one. The last rotation time is kept in
 * SharedPreferences so it survives restarts. In standalone mode no file is written at all.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

public class CLog {
   private static SharedPreferences preferences;
   private static long lastRotateTime;
   private static OutputStreamWriter logWriter;
   /**
    * 21600000 ms is six hours, used until loadRotateInterval replaces it.
    */
   private static long rotateIntervalMs = 21600000L;
   private static SyncedClock clock;
   private static int processId;
   private static String appVersion;
   private static boolean standaloneMode;
   private static LogUploader logShipper;
   private static String libraryVersion;
   private static Deque<String> pendingLines = new ArrayDeque<>();
   private static boolean initialized = false;
   /**
    * Grows by one entry for each distinct message logged with error code 10, and is kept for the
    * life of the process.
    */
   private static Set<String> loggedErrorMessages = new HashSet<>();

   public static synchronized void initialize(SyncedClock clockUsed, String appVersion, SharedPreferences preferences, boolean standalone, Context context) {
      clock = clockUsed;
      processId = android.os.Process.myPid();
      CLog.appVersion = appVersion;
      CLog.preferences = preferences;
      // Seeds the stored rotation time on first run, so the first file is not rotated at once.
      if(!preferences.contains("com.talvario.drivewell.service.CLOG_LAST_ROTATE_TIME")) {
         saveRotateTime(clock.now());
      }

      lastRotateTime = preferences.getLong("com.talvario.drivewell.service.CLOG_LAST_ROTATE_TIME", clock.now());
      standaloneMode = standalone;
      if(!standaloneMode) {
         // Outside standalone mode, CrashHandler becomes the default handler for uncaught
         // exceptions on every thread.
         Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
      }

      loadRotateInterval(preferences);
      initialized = true;
      libraryVersion = context.getString(R.string.sdk_version_tag);
   }

   private static void openAndWriteHeader() {
      logWriter = logShipper.openNewLog();
      // The header has the same layout as lines from writeLine: timestamp, severity, tag and
      // thread id, then key/value fields ending in "open".
      String header = clock.toString() + " INFO CLog " + Thread.currentThread().getId() + " app_version=\"" + appVersion + "\" pid=" + processId + " android=" + Build.VERSION.SDK_INT + " library_version=\"" + libraryVersion + "\" open\n";

      try {
         logWriter.write(header);
      } catch (IOException e) {
         Log.e("CLog", "IOException in openAndWriteHeader " + e.getMessage());
      }

   }

   private static void writeFooterAndClose() {
      String header = clock.toString() + " INFO CLog " + Thread.currentThread().getId() + " app_version=\"" + appVersion + "\" pid=" + processId + " android=" + Build.VERSION.SDK_INT + " library_version=\"" + libraryVersion + "\" close\n";

      try {
         if(logWriter != null) {
            logWriter.write(header);
         }

         // The shipper is asked to rotate even when there is no writer to write the footer to.
         logShipper.rotateAndCompress();
      } catch (IOException e) {
         Log.e("CLog", "IOException in writeFooterAndClose " + e.getMessage());
      }

   }

   public static synchronized void setLogShipper(LogUploader logShipper) {
      if(standaloneMode) {
         Log.i("CLog", "not setting log shipper because in standalone mode");
      } else {
         CLog.logShipper = logShipper;
         openAndWriteHeader();

         try {
            // Buffered lines already carry their own timestamps, so they land after the header
            // with their original times.
            for (String s : pendingLines) {
               logWriter.write(s);
            }

            logWriter.flush();
         } catch (IOException e) {
            Log.e("CLog", e.toString());
         }

         pendingLines.clear();
      }

   }

   public static void i(String tag, String message) {
      Log.i(tag, message);
      writeLine("INFO", tag, message);
   }

   public static void w(String tag, String message) {
      Log.w(tag, message);
      writeLine("WARN", tag, message);
   }

   public static void e(String tag, String message) {
      e(tag, message, null);
   }

   // errorCode 10 logs each distinct message only once
   public static void e(String tag, String message, int errorCode) {
      // Deduplication matches only the exact message text, regardless of tag, and any other code
      // logs every time.
      if(errorCode == 10) {
         if(loggedErrorMessages.contains(message)) {
            return;
         }

         loggedErrorMessages.add(message);
      }

      e(tag, message, null);
   }

   public static void e(String tag, String message, Exception e) {
      if(e != null) {
         StringWriter sw = new StringWriter();
         PrintWriter pw = new PrintWriter(sw);
         e.printStackTrace(pw);
         pw.flush();
         message = message + " stack=" + sw.toString();
      } else {
         Exception stack = new Exception("Tag: " + tag + "\nMessage: " + message);
      }

      Log.e(tag, message);
      writeLine("ERROR", tag, message);
   }

   private static synchronized void writeLine(String severity, String tag, String message) {
      if(!standaloneMode) {
         try {
            String line = "";
            // Before initialize sets a clock, a new SyncedClock supplies the timestamp, so early
            // lines still get one.
            if(clock == null) {
               line = (new SyncedClock()).toString();
            } else {
               line = clock.toString();
            }

            line = line + " " + severity + " " + tag + " " + Thread.currentThread().getId() + " " + message + "\n";
            // After an IOException the writer is set to null, and later lines go to the buffer
            // until rotation or setLogShipper opens a new file.
            if(logWriter != null) {
               logWriter.write(line);
               logWriter.flush();
            } else {
               pendingLines.add(line);
               if(pendingLines.size() > 1000) {
                  pendingLines.removeFirst();
               }
            }
         } catch (IOException e) {
            Log.e("CLog", "IOException in writeToLog" + e.getMessage());
            logWriter = null;
         }

         // Rotation is checked after the line is written, so the line that triggers it ends up in
         // the old file. The new time is saved only after the new file is open.
         if(initialized && isTimeToRotate()) {
            Log.d("CLog", "isTimeToRotate close");
            writeFooterAndClose();
            openAndWriteHeader();
            lastRotateTime = clock.now();
            saveRotateTime(lastRotateTime);
            Log.d("CLog", "isTimeToRotate open");
         }
      }

   }

   private static void saveRotateTime(long time) {
      SharedPreferences.Editor edit = preferences.edit();
      edit.putLong("com.talvario.drivewell.service.CLOG_LAST_ROTATE_TIME", time);
      edit.apply();
   }

   private static boolean isTimeToRotate() {
      // With the six-hour default and a last rotation at 0, a line at 21600001 ms rotates. No
      // rotation happens without a shipper, so buffered mode never rotates.
      return logShipper != null && clock.now() - lastRotateTime > rotateIntervalMs;
   }

   public static void loadRotateInterval(SharedPreferences preferences) {
      // Public and taking the preferences, so a caller can run it again to pick up a changed
      // "clog_time_before_ship_msecs" value.
      rotateIntervalMs = DriveWellConfiguration.getLongPref(preferences, 21600000L, "clog_time_before_ship_msecs", "21600000");
   }
}
