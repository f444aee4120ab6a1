/*
 * Gson TypeToken that tells the target view contents task to parse its response as
 * TargetViewContentsResponse.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.TargetViewContentsResponse;
import com.google.gson.reflect.TypeToken;

final class TargetViewContentsResponseType extends TypeToken<TargetViewContentsResponse> {

    final MarketingManager manager;

    TargetViewContentsResponseType(MarketingManager m) {
        manager = m;
    }
}
