/*
 * Location warning view hosted by a MainDrawerActivity. checkLocationAsync runs a GpsStatusTask on
 * the shared thread pool so the check stays off the UI thread. Tapping opens the system location
 * settings when both fine and coarse location permissions are granted; otherwise it requests both
 * permissions.
 */
package com.talvario.drivewell.widgets;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.talvario.drivewell.MainDrawerActivity;

public class GpsWarningTextView extends TextView implements View.OnClickListener {
    final MainDrawerActivity activity;
    final LocationManager locationManager;

    public GpsWarningTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(this);
        this.activity = (MainDrawerActivity) context;

        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void checkLocationAsync() {
        // THREAD_POOL_EXECUTOR lets tasks run in parallel instead of on the serial default
        // executor, and each call starts a new task.
        new GpsStatusTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {

        // Both permissions must be granted; if either one is missing, tapping requests both.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
            final Intent enableBtIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(enableBtIntent);
        } else {
            final String permissions[] = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            // 200 is the request code handed back to the activity's permission-result callback.
            ActivityCompat.requestPermissions(activity, permissions,
                    200);
        }
    }

}
