/*
 * Gson TypeToken used to write a successful MarketingMaterials response to preferences; it holds
 * the task that created it.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.MarketingMaterials;
import com.google.gson.reflect.TypeToken;

final class MarketingMaterialsSaveType extends TypeToken<MarketingMaterials> {

    final GetMarketingMaterialsTask task;


    MarketingMaterialsSaveType(GetMarketingMaterialsTask owner)
    {
        task = owner;
    }
}
