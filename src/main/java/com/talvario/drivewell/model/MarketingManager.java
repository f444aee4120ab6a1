/*
 * Serves marketing materials and target view contents. Materials are kept in memory, while target
 * view contents are kept in preferences. On register it schedules a server fetch if the saved
 * materials are stale and starts a thread that loads the saved copy into memory. If the host is
 * ready, it also fetches target view contents. Event bus handlers fetch again on sign-in, and on
 * reconnect when no materials are loaded. getMaterial picks a locale-specific entry, fillBadge
 * builds on it, and getTargetViewContent parses the stored map on every call.
 */
package com.talvario.drivewell.model;

import com.talvario.drivewell.model.types.AuthStateChange;
import com.talvario.drivewell.model.types.Badge;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.model.types.MarketingMaterials;
import com.talvario.drivewell.model.types.NetworkStateChange;
import com.talvario.drivewell.service.CLog;
import com.squareup.otto.Subscribe;

import java.util.Locale;
import java.util.Map;

public final class MarketingManager
        extends PreferenceCache
{


    /**
     * Age after which saved materials count as stale: 259200000 ms is 72 hours.
     */
    final long refreshPeriod;

    /**
     * Null until the loader thread or a successful server response sets it, and either may finish
     * first.
     */
    MarketingMaterials materials;
    /**
     * Counts forceMaterialsLoad calls, so the first call can be told apart from later ones.
     */
    int requestCount;

    @Override
    final void register() {
        super.register();
        refreshIfStale();
        startMaterialsLoad();
        if (environment.isReady()) {
            fetchTargetViewContents(Delay.OK);
        }
    }

    private void startMaterialsLoad() {
        // Reading and parsing the saved JSON runs on its own thread, so register returns without
        // waiting for it.
        Runnable task = new MarketingMaterialsLoader(this);
        Thread thread = new Thread(task);
        thread.start();
    }

    MarketingManager(ModelHost h) {
        super(h);
        refreshPeriod = 259200000L;
        requestCount = 0;
    }

    private void refreshIfStale() {
        if (isRefreshNecessary("MarketingManager", "com.talvario.drivewell.MARKETING_MATERIALS_REMOTE_REFRESH_TIME", refreshPeriod)) {
            GetMarketingMaterialsTask task = new GetMarketingMaterialsTask(this, environment);
            environment.getRemoteTaskScheduler().enqueue(task, Delay.OK, null);
        }
    }

    @Subscribe
    public final void onAuthStateChange(AuthStateChange authStateChange) {
        // Only AUTHENTICATED triggers a fetch; every other auth change is ignored.
        switch (authStateChange) {
            case AUTHENTICATED:
                fetchTargetViewContents(Delay.NONE);
                break;
            default:
        }
    }

    @Subscribe
    public final void onNetworkStateChanged(NetworkStateChange networkStateChange) {
        if (networkStateChange == NetworkStateChange.CONNECTED) {
            // A reconnect fetches only when nothing is loaded yet; an existing copy waits for the
            // regular staleness check.
            if (materials == null) {
                GetMarketingMaterialsTask task = new GetMarketingMaterialsTask(this, environment);
                environment.getRemoteTaskScheduler().enqueue(task, Delay.NONE, null);
            }
        }
    }

    /**
     * A new task is built on every call, and the scheduler still refuses it while another task
     * with the same tag is in flight.
     */
    private void fetchTargetViewContents(Delay delay) {
        GetTargetViewContentsTask task = new GetTargetViewContentsTask(this, environment);
        environment.getRemoteTaskScheduler().enqueue(task, Delay.NONE, null);
    }

    final void forceMaterialsLoad() {
        requestCount = requestCount + 1;
        // The first call never enqueues. For example, if calls 1, 2 and 3 all find materials null,
        // requests are sent on calls 2 and 3, each subject to the scheduler's in-flight check.
        if (requestCount != 1 && materials == null) {
            CLog.w("MarketingManager", "materials is null, forcing");
            GetMarketingMaterialsTask task = new GetMarketingMaterialsTask(this, environment);
            environment.getRemoteTaskScheduler().enqueue(task, Delay.NONE, null);
        }
    }

    protected final void localSaveAfterDeregister() {
        // When materials is null nothing is written, so any previously saved copy stays as it was.
        if (materials != null) {
            writeJson("MarketingManager", "com.talvario.drivewell.MARKETING_MATERIALS_JSON", materials, new MarketingMaterialsType(this).getType());
        }
        else {
            CLog.w("MarketingManager", "localSaveAfterDeregister failed");
        }
    }

    public final MarketingMaterial getMaterial(String key) {
        MarketingMaterials marketingMaterials;
        synchronized (this) {
            marketingMaterials = materials;
        }
        MarketingMaterial material;
        if (marketingMaterials == null) {
            material = null;
        }
        else {
            // Prefer the full locale variant of the key, then the language-only variant
            Locale locale = Locale.getDefault();
            // Example: for key HELLO under default locale fr_CA, HELLO.fr_CA is tried first, then
            // HELLO.fr, then plain HELLO.
            String lookupKey = key;
            if (locale != null) {
                String localeKey = new StringBuilder().append(key).append(".").append(locale.toString()).toString();
                if (marketingMaterials.materials.containsKey(localeKey)) {
                    lookupKey = localeKey;
                } else {
                    String languageKey = new StringBuilder().append(key).append(".").append(locale.getLanguage()).toString();
                    if (marketingMaterials.materials.containsKey(languageKey)) {
                        lookupKey = languageKey;
                    }
                }
            }
            material = marketingMaterials.materials.get(lookupKey);
        }
        return material;
    }

    public final Badge fillBadge(Badge badge) {
        if (badge == null) {
            return null;
        }
        // A missing material makes getMaterial return null, and dereferencing it throws the
        // exception caught below. Fields set before the failure stay on the badge even though null
        // is returned.
        try {
            // For handle gold, the keys are BADGE_SUMMARY_gold, BADGE_ACHIEVED_ICON_gold and
            // BADGE_TITLE_gold, each resolved with getMaterial's locale rules.
            badge.summary = getMaterial (new StringBuilder("BADGE_SUMMARY_").append(badge.handle).toString()).text;
            badge.achievedUrl = getMaterial(new StringBuilder("BADGE_ACHIEVED_ICON_").append(badge.handle).toString()).url;

            badge.title = getMaterial(new StringBuilder("BADGE_TITLE_").append(badge.handle).toString()).text;
        }
        catch (NullPointerException e)
        {
            CLog.e("MarketingManager", new StringBuilder("badge fill ").append(e).toString());
            return null;

        }
        return badge;

    }

    public final String getTargetViewContent(final String key)
    {
        String result = null;

        // The stored JSON is parsed again on every call; nothing is cached.
        final Map<String, String> contents = (Map<String, String>) readJson ("MarketingManager", "com.talvario.drivewell.TARGET_VIEW_CONTENTS_JSON", new TargetViewContentsType(this).getType());
        // A missing store and a missing key are both logged and both yield null.
        if (contents == null)
        {
            CLog.e("MarketingManager", "TargetViewContents is null");
        }
        else if (!contents.containsKey(key))
        {
            CLog.e("MarketingManager", new StringBuilder ("TargetViewContents missing key ").append(key).toString());
        }
        else
        {
            result = contents.get(key);
        }
        return result;
    }
}
