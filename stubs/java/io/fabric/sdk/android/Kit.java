// Stand-in for Fabric's io.fabric.sdk.android.Kit (not served by any registry): a component that
// Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    Context context;

    /** Called once by Fabric.with when the kit starts. */
    protected void onStart(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
