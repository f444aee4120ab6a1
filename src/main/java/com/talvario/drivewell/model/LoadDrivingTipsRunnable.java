/*
 * Reads the driving tips that GetDrivingTipsTask cached under DRIVING_TIPS_JSON and posts them on
 * the event bus; when readJson yields null, nothing is posted and subscribers keep what they had.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.DrivingTips;

final class LoadDrivingTipsRunnable implements Runnable {
    final AccountManager accountManager;

    LoadDrivingTipsRunnable(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
    
    @Override
    public final void run() {
        final DrivingTips drivingTips = (DrivingTips)accountManager.readJson("AccountManager", "com.talvario.drivewell.DRIVING_TIPS_JSON", new DrivingTipsTypeToken(this).getType());
        if (drivingTips != null) {
            BusProvider.getBus().post(drivingTips);
        }
    }
}
