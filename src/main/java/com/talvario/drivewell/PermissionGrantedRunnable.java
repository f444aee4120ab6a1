/*
 * Holds a PermissionGranted event, and running it posts that event to the bus from BusProvider.
 * This lets whoever runs the Runnable decide when the post happens.
 */
package com.talvario.drivewell;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.PermissionGranted;

final class PermissionGrantedRunnable implements Runnable {
    final MainDrawerActivity activity;
    final PermissionGranted granted;

    PermissionGrantedRunnable(MainDrawerActivity activity, PermissionGranted granted) {
        this.activity = activity;
        this.granted = granted;
    }

    @Override
    public final void run() {
        BusProvider.getBus().post(granted);
    }
}
