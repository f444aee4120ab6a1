/*
 * Loads the saved profile JSON from preferences on whichever thread runs it, fills a missing email
 * from the account manager, and posts the profile on the event bus. When nothing is stored or
 * parsing fails, it only logs.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.Profile;
import com.talvario.drivewell.service.CLog;

final class LoadProfileTask implements Runnable {

    final AccountManager accountManager;

    LoadProfileTask(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    @Override
    public final void run() {
        // readJson returns null for a missing or unparseable entry, and it also removes an
        // unparseable one.
        final Profile profile = (Profile) accountManager.readJson("AccountManager", "com.talvario.drivewell.PROFILE_JSON",
                (new ProfileTypeToken(this)).getType());
        if (profile != null) {
            if (profile.email == null) {
                profile.email = accountManager.getUserEmail();
            }

            BusProvider.getBus().post(profile);
        } else {
            CLog.e("AccountManager", "LoadProfileTask null profile");
        }

    }
}
