/*
 * Checks whether a newer version of this app is listed on its store page, throttled to one check
 * per interval, and announces it on the shared bus. The constructor reads the installed version
 * name and immediately starts a background thread that runs run. shouldCheck consults a timestamp
 * in the default shared preferences and saves the new time before fetching. fetchRemoteVersion
 * scrapes the listed version text and compares it. The result goes back through the given handler
 * to UpdateNotifyRunnable, which posts a ComparableVersion only when an update was found.
 */
package com.talvario.drivewell.model.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.talvario.drivewell.model.R;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class UpdateChecker implements Runnable {
    static String TAG = "Update Checker";
    private final String packageName;
    private final Context context;
    private final Handler handler;
    private final String currentVersion;
    private final Activity activity;
    private final long intervalMillis;
    /**
     * Written on the worker thread and read by UpdateNotifyRunnable on the handler's thread after
     * the post.
     */
    boolean updateAvailable = false;
    String remoteVersion;

    public UpdateChecker(Activity activity, Handler handler) {
        // The default interval is 86400000 ms (24 × 60 × 60 × 1000), one day.
        this(activity, handler, 86400000L);
    }

    private UpdateChecker(Activity activity, Handler handler, long intervalMillis) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.handler = handler;
        this.packageName = this.context.getPackageName();
        // The empty version is the fallback when the package lookup fails, and isNewerVersion
        // never reports an update for it.
        String currentVersion = new String();
        String versionName;

        try {
            PackageInfo packageInfo = this.context.getApplicationContext().getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            this.currentVersion = currentVersion;
            this.intervalMillis = intervalMillis;
            // The check still starts with the empty version, so the fetch runs but cannot report
            // an update.
            this.startCheck();
            return;
        } catch (Throwable t) {
            this.currentVersion = currentVersion;
            throw t;
        }
        this.currentVersion = versionName;
        this.intervalMillis = intervalMillis;
        this.startCheck();
    }

    private void startCheck() {
        (new Thread(this)).start();
    }

    @Override
    public final void run() {
        this.updateAvailable = this.shouldCheck();
        // Posts to the caller's handler, so the bus post happens on that handler's thread; the
        // handler receives a post even when no update was found.
        this.handler.post(new UpdateNotifyRunnable(this));
    }

    private boolean shouldCheck() {
        // For example, with a last check at T and a one-day interval, checks are skipped until
        // T+86400000; a fresh install reads 0 and checks at once.
        if (getLastCheckTime(this.activity) + this.intervalMillis > System.currentTimeMillis()) {
            return false;
        }
        // The time is saved before the network call, so a failed fetch still waits a full interval
        // before retrying.
        saveLastCheckTime(this.activity);
        return this.fetchRemoteVersion();
    }

    private boolean fetchRemoteVersion() {
        boolean isNewer = false;

        try {
            String url = "https://play.google.com/store/apps/details?id="+this.packageName+"&hl=it";
            // Any network or parse failure, or a missing version element, is caught below and
            // counts as no update.
            this.remoteVersion = org.jsoup.Jsoup.connect(url).timeout(30000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get()
                    .select("div[itemprop=softwareVersion]").first().ownText();
            isNewer = isNewerVersion(this.currentVersion, this.remoteVersion);
        } catch (Exception ignored) {
        }

        return isNewer;
    }

    private static boolean isNewerVersion(String currentVersion, String remoteVersion) {
        // Uses Maven version ordering, so 1.2 compares older than 1.10, unlike plain string order.
        return (new DefaultArtifactVersion(currentVersion)).compareTo(new DefaultArtifactVersion(remoteVersion)) < 0 && !currentVersion.equals(new String());
    }

    private static long getLastCheckTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(getLastCheckKey(context), 0L);
    }

    private static void saveLastCheckTime(Context context) {
        // commit writes synchronously on the calling worker thread.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(getLastCheckKey(context), System.currentTimeMillis()).commit();
    }

    private static String getLastCheckKey(Context context) {
        return context.getString(R.string.last_update_check);
    }

}
