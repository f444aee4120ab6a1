/*
 * Applies a successful login or registration response: it stores the returned user ID in the
 * configuration, saves the returned profile, and posts AUTHENTICATED on the bus only if the
 * environment was not ready beforehand.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.bus.BusProvider;
import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.LoginRegisterResponse;

final class LoginRegisterRunnable implements Runnable {

    final AccountManager owner;
    final LoginRegisterResponse loginResponse;

    LoginRegisterRunnable(AccountManager owner, LoginRegisterResponse loginResponse) {
        this.owner = owner;
        this.loginResponse = loginResponse;
    }

    @Override
    public final void run() {
        // Read before the user ID is set, so it reflects readiness before this login.
        boolean signedIn = !this.owner.environment.isReady();

        this.owner.environment.getConfiguration().setUserID(this.loginResponse.userID);
        this.owner.saveProfile(this.loginResponse.profile);

        if (signedIn) {
            BusProvider.getBus().post(AuthStateChange.AUTHENTICATED);
        }
    }
}
