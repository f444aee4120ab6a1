/*
 * Gson TypeToken for the string-to-string map that getTargetViewContent reads from preferences.
 */
package com.talvario.drivewell.model;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class TargetViewContentsType extends TypeToken<Map<String, String>> {

    final MarketingManager manager;

    TargetViewContentsType(MarketingManager m) {
        manager = m;
    }
}
