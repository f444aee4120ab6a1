/*
 * Gson type token for CategoryRankings that FriendManager uses when writing its rankings cache
 * JSON.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.CategoryRankings;
import com.google.gson.reflect.TypeToken;

final class CategoryRankingsCacheType extends TypeToken<CategoryRankings> {
    final FriendManager owner;

    CategoryRankingsCacheType(FriendManager owner) {
        this.owner = owner;
    }
}
