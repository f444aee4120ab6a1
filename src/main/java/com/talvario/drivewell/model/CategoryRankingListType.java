/*
 * Gson type token for a List of CategoryRanking, used as the fallback shape when reading the
 * cached rankings JSON.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.CategoryRanking;
import com.google.gson.reflect.TypeToken;

import java.util.List;

final class CategoryRankingListType extends TypeToken<List<CategoryRanking>> {
    final FriendManager owner;

    CategoryRankingListType(FriendManager owner) {
        this.owner = owner;
    }
}
