// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (not served by any registry): the
// kit group Fabric.with starts, wrapping a CrashlyticsCore. It records and sends nothing.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.Collections;

public class Crashlytics extends Kit implements Fabric.KitGroup {
    private final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    public Iterable<? extends Kit> getKits() {
        return Collections.singletonList(core);
    }

    public CrashlyticsCore getCore() {
        return core;
    }

    /** The started instance, or null (with a log line) if Fabric.with has not started one. */
    public static Crashlytics getInstance() {
        Crashlytics instance = Fabric.getKit(Crashlytics.class);
        if (instance == null) {
            Log.e("Fabric", "Crashlytics is not started; Fabric.with must be called first");
        }
        return instance;
    }

    public static void setUserIdentifier(String identifier) {
        Crashlytics instance = getInstance();
        if (instance != null) {
            instance.core.setUserIdentifier(identifier);
        }
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
