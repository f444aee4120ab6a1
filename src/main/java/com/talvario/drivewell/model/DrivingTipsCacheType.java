/*
 * Gson type token for DrivingTips that GetDrivingTipsTask uses when writing a successful tips
 * reply to its JSON cache.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.DrivingTips;
import com.google.gson.reflect.TypeToken;

final class DrivingTipsCacheType extends TypeToken<DrivingTips> {
    final GetDrivingTipsTask getDrivingTipsTask;

    DrivingTipsCacheType(final GetDrivingTipsTask getDrivingTipsTask) {
        this.getDrivingTipsTask = getDrivingTipsTask;
    }
}
