/*
 * Gson type token for BadgesResponse that LoadBadgesRunnable uses to read the cached badges JSON
 * back into objects.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.BadgesResponse;
import com.google.gson.reflect.TypeToken;

final class BadgesCacheReadType extends TypeToken<BadgesResponse> {
    final LoadBadgesRunnable loadBadgesRunnable;

    BadgesCacheReadType(final LoadBadgesRunnable loadBadgesRunnable) {
        this.loadBadgesRunnable = loadBadgesRunnable;
    }
}
