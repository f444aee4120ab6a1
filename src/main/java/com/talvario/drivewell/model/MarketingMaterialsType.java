/*
 * Gson TypeToken for MarketingMaterials that MarketingManager uses when it saves materials after
 * deregistering.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.MarketingMaterials;
import com.google.gson.reflect.TypeToken;

final class MarketingMaterialsType extends TypeToken<MarketingMaterials> {

    final MarketingManager manager;

    MarketingMaterialsType(MarketingManager m) {
        manager = m;
    }
}
