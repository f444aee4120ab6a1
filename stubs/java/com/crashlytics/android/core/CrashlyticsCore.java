// Stand-in for Crashlytics' com.crashlytics.android.core.CrashlyticsCore (not served by any
// registry): the crash-reporting kit. It records the user identifier it is given and sends
// nothing.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
    private final boolean disabled;
    private String userIdentifier;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /** Ignored while the kit is disabled, as no report is made then. */
    public void setUserIdentifier(String identifier) {
        if (!disabled) {
            this.userIdentifier = identifier;
        }
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public static class Builder {
        private boolean disabled = false;

        public Builder disabled(boolean isDisabled) {
            this.disabled = isDisabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
