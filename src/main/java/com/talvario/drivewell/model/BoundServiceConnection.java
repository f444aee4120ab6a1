/*
 * Receives the bind result for DwServiceManager: on connect it stores the binder, registers the
 * broadcast receiver and copies the service's readiness; on disconnect it clears the service and
 * marks it not ready.
 */
package com.talvario.drivewell.model;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.talvario.drivewell.api.CmtBoundServiceIF;

final class BoundServiceConnection implements ServiceConnection {
    final DwServiceManager manager;

    BoundServiceConnection(DwServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.manager.bound = true;
        // Assigned before setReady, because setReady(true) reads the recording level from the
        // service.
        this.manager.service = (CmtBoundServiceIF)service;
        this.manager.registerServiceReceiver();
        boolean serviceReady = this.manager.service.isReady();
        this.manager.setReady(serviceReady);
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        this.manager.service = null;
        this.manager.setReady(false);
    }
}
