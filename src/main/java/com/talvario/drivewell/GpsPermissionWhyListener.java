/*
 * Why-text click handler. It builds an alert on the fragment's activity with a fixed title and a
 * description that names the app, and attaches GpsPermissionDialogListener to the OK button.
 */
package com.talvario.drivewell;

import android.support.v7.app.AlertDialog;
import android.view.View;

import be.fleetanddrivercare.drivingapp.R;

final class GpsPermissionWhyListener implements View.OnClickListener {

        final GpsPermissionFragment fragment;

        GpsPermissionWhyListener(GpsPermissionFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            //show a simple alert with string
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.mainActivity);
            // The description string is formatted with the app name as its single argument. The OK
            // button's listener only cancels the dialog.
            builder.setTitle(fragment.getString(R.string.gps_permission_dialog_title))
                    .setMessage(String.format(fragment.getString(R.string.gps_permission_dialog_description),
                            fragment.getString(R.string.app_name)))
                    .setPositiveButton(fragment.getString(R.string.ok), new GpsPermissionDialogListener(this))
                    .show();
        }
    }
