package com.talvario.drivewell.widgets;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.talvario.drivewell.MainDrawerActivity;
import com.talvario.drivewell.service.CLog;

/**
 * The app's Facebook helper. No Facebook sign-in service is built into this app, so Facebook is
 * off unless an application id is configured in the manifest meta-data; even then no session is
 * ever open, so nothing is shared and no one is logged in.
 */
public final class DefaultFacebookHelper implements FacebookHelper {
    static final String TAG = "DefaultFacebookHelper";
    static final String APPLICATION_ID_KEY = "com.facebook.sdk.ApplicationId";

    final MainDrawerActivity activity;
    private boolean configured = false;
    /**
     * Nothing in this class sets this to true, so canShare and isLoggedIn always return false.
     */
    private boolean sessionOpen = false;

    public DefaultFacebookHelper(MainDrawerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void initialize() {
        try {
            ApplicationInfo info = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Only the key's presence is checked; any value under it, even a wrong one, counts as
            // configured.
            configured = metaData != null && metaData.get(APPLICATION_ID_KEY) != null;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, Facebook stays off instead of failing
            // initialisation.
            configured = false;
        }
        if (!configured) {
            CLog.i(TAG, "Facebook is not configured; Facebook features are off");
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No Facebook activity is ever started, so no result belongs to this helper.
    }

    @Override
    public boolean canShare() {
        return sessionOpen;
    }

    @Override
    public boolean isLoggedIn() {
        return sessionOpen;
    }

    @Override
    public boolean isRestricted() {
        return !configured;
    }

    @Override
    public void openSession() {
        // There is no sign-in service to open a session with.
        CLog.w(TAG, "openSession: no Facebook sign-in service available");
    }

    @Override
    public void closeSession() {
        sessionOpen = false;
    }

    @Override
    public void performAction() {
        if (!sessionOpen) {
            // Every call reaches this branch, since no session ever opens, and it only logs a
            // warning.
            openSession();
        }
    }
}
