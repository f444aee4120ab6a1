/*
 * Dismisses the alert opened by GpsPermissionWhyListener. Pressing its OK button cancels the
 * dialog, and that is the whole click path.
 */
package com.talvario.drivewell;

import android.content.DialogInterface;

final class GpsPermissionDialogListener implements DialogInterface.OnClickListener {
        final GpsPermissionWhyListener whyListener;

        GpsPermissionDialogListener(GpsPermissionWhyListener whyListener) {
            this.whyListener = whyListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }
