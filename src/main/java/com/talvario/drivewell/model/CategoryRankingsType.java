/*
 * Gson type token for CategoryRankings, tried first when FriendManager reads the cached rankings
 * JSON.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.CategoryRankings;
import com.google.gson.reflect.TypeToken;

final class CategoryRankingsType extends TypeToken<CategoryRankings> {
    final FriendManager owner;

    CategoryRankingsType(FriendManager owner) {
        this.owner = owner;
    }
}
