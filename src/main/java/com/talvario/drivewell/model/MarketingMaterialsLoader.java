/*
 * Runnable that reads the saved marketing materials JSON from preferences. If it parses to a
 * non-null value, the result becomes the manager's in-memory copy. MarketingManager.register runs
 * it on a new thread.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.MarketingMaterials;
import com.talvario.drivewell.service.CLog;

final class MarketingMaterialsLoader
        implements Runnable
{
    final MarketingManager manager;

    MarketingMaterialsLoader(MarketingManager m)
    {
        manager = m;
    }

    @Override
    public final void run()
    {
        final MarketingMaterials marketingMaterials = (MarketingMaterials) manager.readJson("MarketingManager", "com.talvario.drivewell.MARKETING_MATERIALS_JSON", new MarketingMaterialsLoadType (this).getType());

        // A null result leaves materials as it was, so a copy set earlier by a server response is
        // kept.
        if (marketingMaterials != null)
        {
            synchronized (this)
            {
                manager.materials = marketingMaterials;
            }
        }
        else
        {
            CLog.w("MarketingManager", "null materials");
        }
    }
}
