/*
 * Fetches marketing materials from the app server with a GET request and, when the response
 * reports success, stores them in preferences and installs them in the MarketingManager that
 * created the task.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AppServerResponse;
import com.talvario.drivewell.model.types.MarketingMaterials;

final class GetMarketingMaterialsTask extends AppServerAsyncTask {


    final MarketingManager manager;

    @Override
    protected final void onResponse(AppServerResponse r) {
        handleMaterials((MarketingMaterials) r);
    }


    public GetMarketingMaterialsTask(MarketingManager m, ModelHost h) {
        super(
        AppServerAsyncTask.HttpMethod.GET, "/mobile/v3/get_marketing_materials", null, null, new MarketingMaterialsRequestType (m).getType(), null, "GetMarketingMaterialsTask", h);
        manager = m;
    }

    private void handleMaterials(MarketingMaterials marketingMaterials)
    {
        // A failed response changes nothing, so the manager keeps whatever copy it already had in
        // memory or on disk.
        if (marketingMaterials.isSuccess)
        {
            manager.writeJson("GetMarketingMaterialsTask", "com.talvario.drivewell.MARKETING_MATERIALS_JSON", marketingMaterials, new MarketingMaterialsSaveType (this).getType());

            // This stamp uses the same key that refreshIfStale passes to isRefreshNecessary, so
            // the next staleness check counts from this success.
            manager.markRefreshed("GetMarketingMaterialsTask", "com.talvario.drivewell.MARKETING_MATERIALS_REMOTE_REFRESH_TIME");

            synchronized (this)
            {
                manager.materials = marketingMaterials;
            }
        }
    }



}
