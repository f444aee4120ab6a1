/*
 * Run on its own thread by refreshStandby, it refreshes the standby end date only while the
 * service is bound and ready.
 */
package com.talvario.drivewell.model;

final class StandbyCheckRunnable implements Runnable {
    final DwServiceManager manager;

    StandbyCheckRunnable(DwServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        if(this.manager.service != null && this.manager.ready) {
            this.manager.updateStandbyEndDate();
        }

    }
}
