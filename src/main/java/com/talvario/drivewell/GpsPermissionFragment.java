/*
 * Screen asking for location access before the dashboard. Each resume checks the coarse and fine
 * location grants and switches to the dashboard when both are held. Otherwise the why-text opens
 * an explanatory alert, and the continue button requests both permissions through
 * GpsPermissionRequestListener. The permission result for that request also returns to the
 * dashboard. While the screen is resumed, the navigation indicator is hidden and the drawer
 * locked, and onPause restores both.
 */
package com.talvario.drivewell;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Button;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

/**
 * Simple fragment to request location permission.
 */
public final class GpsPermissionFragment extends DriveWellFragment {

    TextView gpsWhyText;
    Button continueButton;
    boolean permissionRequested = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fragmentView is read here, so the superclass call above must run first.
        gpsWhyText = (TextView) fragmentView.findViewById(R.id.gps_permission_why);
        gpsWhyText.setOnClickListener(new GpsPermissionWhyListener(this));

        continueButton = (Button) fragmentView.findViewById(R.id.gps_permission_continue);
        continueButton.setOnClickListener(new GpsPermissionRequestListener(this));
    }




    public static GpsPermissionFragment newInstance() {
        return new GpsPermissionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsScreenName = getString(R.string.analytics_gps_permission);
        layoutId = R.layout.gps_permission_fragment;
        titleResId = R.string.menu_gps_permission;
        toolbarVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both grants are required; with only coarse location held, the user stays on this screen.
        if ((ActivityCompat.checkSelfPermission(mainActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(mainActivity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                ) {
            //location permission already granted, leave this screen
            mainActivity.showFragment("DashboardFragment");
        }
        // onPause reverses these two calls, so the pairs must stay matched.
        mainActivity.hideNavigationIndicator();
        mainActivity.lockDrawer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code sent by GpsPermissionRequestListener is handled, and grantResults
        // is not inspected, so the dashboard follows whether the user allowed or denied.
        if (requestCode == GpsPermissionRequestListener.REQUEST_LOCATION) {
            //back to dashboard
            mainActivity.showFragment("DashboardFragment");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mainActivity.showNavigationIndicator();
        mainActivity.unlockDrawer();
    }
}
