// Stand-in for Mapbox Android SDK's com.mapbox.mapboxsdk.annotations.IconFactory (not served by
// any registry): makes marker icons from drawables, one factory per process.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class IconFactory {
    private static IconFactory instance;
    private final Context context;
    private int nextId = 0;

    private IconFactory(Context context) {
        this.context = context;
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null) {
            instance = new IconFactory(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized Icon fromDrawable(Drawable drawable) {
        return new Icon("icon_" + (nextId++), drawable);
    }
}
