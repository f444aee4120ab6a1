/*
 * Tints the toolbar's overflow-menu icon once layout has produced it. On each global layout it
 * searches the decor view for a view whose content description matches the overflow description.
 * It then takes that view's parent ActionMenuView, applies the color to its overflow icon with
 * SRC_ATOP, and unregisters itself through ToolbarStyler.removeLayoutListener.
 */
package com.talvario.drivewell.ui.abstractdrawerapp.helpers;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

final class OverflowColorListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewGroup decor;
    final String overflowDescription;
    final int color;

    OverflowColorListener(ViewGroup decorView, String overflowDescription, int color) {
        this.decor = decorView;
        this.overflowDescription = overflowDescription;
        this.color = color;
    }

    @Override
    public void onGlobalLayout() {
        final ArrayList<View> outViews = new ArrayList<>();
        decor.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Until the overflow button exists, the listener stays registered and tries again on the
        // next layout pass.
        if (outViews.isEmpty()) {
            return;
        }
        // The first match must sit directly inside an ActionMenuView, or this cast throws
        // ClassCastException.
        final ActionMenuView overflowViewParent = (ActionMenuView) outViews.get(0).getParent();
        final Drawable overflow = overflowViewParent.getOverflowIcon();
        overflow.setColorFilter(this.color, PorterDuff.Mode.SRC_ATOP);
        ToolbarStyler.removeLayoutListener(decor, this);
    }
}
