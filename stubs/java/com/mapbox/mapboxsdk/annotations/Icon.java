// Stand-in for Mapbox Android SDK's com.mapbox.mapboxsdk.annotations.Icon (not served by any
// registry): the image a marker is drawn with. Nothing is rendered; it keeps the drawable.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.drawable.Drawable;

public class Icon {
    private final String id;
    private final Drawable drawable;

    Icon(String id, Drawable drawable) {
        this.id = id;
        this.drawable = drawable;
    }

    public String getId() {
        return id;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
