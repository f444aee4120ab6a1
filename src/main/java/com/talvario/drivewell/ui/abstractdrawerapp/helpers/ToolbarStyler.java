/*
 * Styles a support Toolbar: the title's font, size and gravity, and a tint color for its icons,
 * title, subtitle and overflow icon. styleTitle loads the font from app assets or by family name,
 * tints the drawables of ImageButton children and registers an OverflowColorListener on the
 * window's decor view. That listener later calls removeLayoutListener, which picks the removal
 * method that matches the API level.
 */
package com.talvario.drivewell.ui.abstractdrawerapp.helpers;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talvario.drivewell.ui.abstractdrawerapp.AbstractDrawerActivity;
import com.talvario.drivewell.ui.abstractdrawerapp.DrawerStrings;
import com.talvario.drivewell.ui.abstractdrawerapp.IdIds;

public final class ToolbarStyler {

    /**
     * The title is found by first looking up IdIds.toolbar from the passed toolbar, so that view,
     * or one inside it, must carry that id and contain a TextView with the title id.
     */
    public static void styleTitle(Toolbar toolbar, int color, AbstractDrawerActivity activity, String fontName, float textSize) {
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        TextView titleTextView = (TextView) ((Toolbar) toolbar.findViewById(IdIds.toolbar)).findViewById(IdIds.toolbar_title);

        // update title's font (if present)
        Typeface font = Typeface.DEFAULT;
        // A null fontName keeps Typeface.DEFAULT. A name found among the assets loads that file;
        // otherwise the name is used as a system font family.
        if (fontName != null) {
            if (activity.assetExists(fontName)) {
                font = Typeface.createFromAsset(activity.getAssets(), fontName);
            } else {
                font = Typeface.create(fontName, Typeface.NORMAL);
            }
        }
        // update title's text size (if present)
        titleTextView.setTypeface(font);
        // Zero or a negative size keeps the size from the layout, and setTextSize reads the value
        // as scaled pixels.
        if (textSize > 0.0f) {
            titleTextView.setTextSize(textSize);
        }

        // apply color to all views in toolbar
        for (int i = 0, max = toolbar.getChildCount(); i < max; ++i) {
            View view = toolbar.getChildAt(i);
            if (view instanceof ImageButton) {
                //back button or menu button
                Drawable drawable = ((ImageButton) view).getDrawable();
                // SRC_IN replaces the icon's colors with the tint color and keeps its alpha shape.
                drawable.setColorFilter(colorFilter);
            }
            else if (view instanceof TextView) {
                //title text view
            }
            // To style overflow menu buttons
            toolbar.setTitleTextColor(color);
            // These calls run inside the loop, once per child. With three children, three
            // OverflowColorListeners are registered, and each one tints the icon and removes
            // itself. With no children, neither the title, the subtitle nor the overflow icon is
            // colored.
            toolbar.setSubtitleTextColor(color);
            addOverflowTint(activity, color);
        }
    }

    /**
     * CENTER gravity stretches the title to full width so the centering spans the whole toolbar,
     * while any other gravity wraps the content. The title's layout params must be
     * FrameLayout.LayoutParams, or the cast throws.
     */
    public static void setTitleGravity(Toolbar toolbar, int gravity) {
        TextView actionbarTitle = (TextView) toolbar.findViewById(IdIds.toolbar_title);
        actionbarTitle.setGravity(gravity);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) actionbarTitle.getLayoutParams();
        if (gravity == Gravity.CENTER) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

    }

    /**
     * The overflow button is found by the appcompat overflow content description. Tinting is
     * deferred to a global layout listener because the button may not exist yet when the toolbar
     * is styled.
     */
    private static void addOverflowTint(Activity activity, int color) {
        final String overflowDescription = activity.getString(DrawerStrings.abc_action_menu_overflow_description);
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(
                new OverflowColorListener(decor, overflowDescription, color));
    }

    // some hack to be compatible with old android
    @SuppressWarnings("deprecation")
    static void removeLayoutListener(View decor, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // removeGlobalOnLayoutListener is the name used before API 16;
        // removeOnGlobalLayoutListener replaced it in API 16.
        if (Build.VERSION.SDK_INT < 16) {
            decor.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            decor.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
}
