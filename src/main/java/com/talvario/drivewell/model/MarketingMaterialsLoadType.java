/*
 * Gson TypeToken that lets MarketingMaterialsLoader parse saved JSON as MarketingMaterials; the
 * loader reference is only stored.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.MarketingMaterials;
import com.google.gson.reflect.TypeToken;

final class MarketingMaterialsLoadType extends TypeToken<MarketingMaterials>
{


    final MarketingMaterialsLoader loader;

    MarketingMaterialsLoadType(MarketingMaterialsLoader l)
    {
        loader = l;
    }
}
