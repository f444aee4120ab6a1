/*
 * A named TypeToken whose getType() yields DrivingTips for Gson; the runnable passed in is only
 * stored.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.DrivingTips;
import com.google.gson.reflect.TypeToken;

final class DrivingTipsTypeToken extends TypeToken<DrivingTips> {
    final LoadDrivingTipsRunnable runnable;

    DrivingTipsTypeToken(LoadDrivingTipsRunnable runnable) {
        super();
        this.runnable = runnable;
    }
}
