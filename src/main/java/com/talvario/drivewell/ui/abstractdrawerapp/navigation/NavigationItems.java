/*
 * Builds the drawer item list from four parallel resource arrays of titles, counter strings, icon
 * references and background references, matched by index.
 */
package com.talvario.drivewell.ui.abstractdrawerapp.navigation;

import android.content.res.TypedArray;

import com.talvario.drivewell.ui.abstractdrawerapp.AbstractDrawerActivity;

import java.util.ArrayList;
import java.util.List;

public final class NavigationItems {

    public static List<NavigationDrawerItem> createItems(AbstractDrawerActivity activity, Integer titlesId, Integer imagesId, Integer bgId,
                                                         Integer counterDataId) {
        String[] titles = activity.getResources().getStringArray(titlesId);
        String[] counterData = activity.getResources().getStringArray(counterDataId);

        TypedArray icons = activity.getResources().obtainTypedArray(imagesId);
        TypedArray colors = activity.getResources().obtainTypedArray(bgId);

        List<NavigationDrawerItem> items = new ArrayList<>();
        // The titles array decides how many items are built. The counter array must have at least
        // as many entries, or indexing throws ArrayIndexOutOfBoundsException. An icon or
        // background entry that is not a resource reference yields -1.
        for (int i = 0; i < titles.length; i++) {
            NavigationDrawerItem item = new NavigationDrawerItem(titles[i], icons.getResourceId(i, -1),
                    Integer.valueOf(colors.getResourceId(i, -1)), null, counterData[i]);
            items.add(item);
        }
        return items;
    }
}
