/*
 * Gson TypeToken that tells the GET materials task to parse its response as MarketingMaterials; it
 * also holds the manager reference.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.MarketingMaterials;
import com.google.gson.reflect.TypeToken;

final class MarketingMaterialsRequestType extends TypeToken<MarketingMaterials>
{


    final MarketingManager manager;


    MarketingMaterialsRequestType(final MarketingManager m)
    {
        this.manager = m;
    }
}
