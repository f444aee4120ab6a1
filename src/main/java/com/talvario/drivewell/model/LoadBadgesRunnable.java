/*
 * Reads the badges that GetBadgesTask cached under PROFILE_BADGES and posts them on the event bus;
 * when readJson yields null, nothing is posted and subscribers keep what they had.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.BadgesResponse;

final class LoadBadgesRunnable implements Runnable {
    final AccountManager accountManager;

    LoadBadgesRunnable(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
    
    @Override
    public final void run() {
        final BadgesResponse badgesResponse = (BadgesResponse)accountManager.readJson("AccountManager", "com.talvario.drivewell.PROFILE_BADGES", new BadgesCacheReadType(this).getType());
        if (badgesResponse != null) {
            BusProvider.getBus().post(badgesResponse);
        }
    }
}
