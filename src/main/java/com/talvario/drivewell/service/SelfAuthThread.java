/*
 * Thread that builds a Profile with all four arguments null and runs a SelfAuthenticateTask with
 * it, the context and the preferences, logging start and end. The configuration is stored but not
 * read in run.
 */
package com.talvario.drivewell.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.drivewell.common.Profile;

public final class SelfAuthThread extends Thread {

    final Context context;
    final DriveWellConfiguration config;
    final SharedPreferences prefs;

    SelfAuthThread(Context context,
                   DriveWellConfiguration config,
                   SharedPreferences prefs) {
        this.context = context;
        this.config = config;
        this.prefs = prefs;
    }

    @Override
    public final void run() {
        CLog.i("SelfAuthenticator", "start");
        Profile profile = new Profile(null, null, null, null);
        // The end entry is logged as soon as execute returns.
        new SelfAuthenticateTask(profile, context, prefs).execute();
        CLog.i("SelfAuthenticator", "end");
    }

}
