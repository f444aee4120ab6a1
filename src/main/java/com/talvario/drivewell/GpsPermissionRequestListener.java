/*
 * Continue-button handler that asks, through the fragment, for fine and coarse location in a
 * single request.
 */
package com.talvario.drivewell;

import android.Manifest;
import android.view.View;

final class GpsPermissionRequestListener implements View.OnClickListener {
        final GpsPermissionFragment fragment;
        GpsPermissionRequestListener(GpsPermissionFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * GpsPermissionFragment compares incoming result codes against this value to recognise its
         * own request.
         */
        static final int REQUEST_LOCATION = 200;

        @Override
        public void onClick(View v) {
            final String[] TRIP_PERMISSIONS = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };
            fragment.requestPermissions(TRIP_PERMISSIONS, REQUEST_LOCATION);
        }
    }
