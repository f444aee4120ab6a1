/*
 * Gson type token for BadgesResponse that GetBadgesTask uses when writing a successful badges
 * reply to the cache.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.BadgesResponse;
import com.google.gson.reflect.TypeToken;

final class BadgesCacheType extends TypeToken<BadgesResponse> {
    final GetBadgesTask getBadgesTask;

    BadgesCacheType(final GetBadgesTask getBadgesTask) {
        this.getBadgesTask = getBadgesTask;
    }
}
