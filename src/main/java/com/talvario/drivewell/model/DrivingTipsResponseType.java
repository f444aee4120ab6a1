/*
 * Gson type token for DrivingTips that GetDrivingTipsTask passes so the get_tips reply is decoded
 * into it.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.DrivingTips;
import com.google.gson.reflect.TypeToken;

final class DrivingTipsResponseType extends TypeToken<DrivingTips> {
    final AccountManager accountManager;

    DrivingTipsResponseType(final AccountManager accountManager) {
        this.accountManager = accountManager;
    }
}
