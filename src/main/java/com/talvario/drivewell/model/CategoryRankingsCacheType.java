package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.CategoryRankings;
import com.google.gson.b.a;

/**
 * Generic argument used when writing CategoryRankings to the cache.
 */
final class CategoryRankingsCacheType extends a<CategoryRankings> {
    final FriendManager owner;

    CategoryRankingsCacheType(FriendManager owner) {
        this.owner = owner;
    }
}
