package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

/**
 * Draws a progress track with a pin standing above it at the progress position, into a bitmap
 * that is set on the target image view. Used when badge progress is not shown as a ProgressBar.
 */
public final class ProgressPinDrawer {
    final Drawable pin;
    final int width;
    final int pinWidth;
    final int pinHeight;
    final int trackHeight;
    final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProgressPinDrawer(Context context, int pinDrawableRes) {
        float density = context.getResources().getDisplayMetrics().density;
        this.pin = ContextCompat.getDrawable(context, pinDrawableRes);
        // Drawables without an intrinsic size (colours, shapes) get a 16dp pin.
        int w = pin != null ? pin.getIntrinsicWidth() : -1;
        int h = pin != null ? pin.getIntrinsicHeight() : -1;
        this.pinWidth = w > 0 ? w : Math.round(16 * density);
        this.pinHeight = h > 0 ? h : Math.round(16 * density);
        // The track is at least 1 px tall: at density 0.75 it is 3 px.
        this.trackHeight = Math.max(1, Math.round(4 * density));
        // A 160dp track plus one pin width. At density 2 with a 32 px pin the width is 352 px, and
        // the track runs from 16 to 336.
        this.width = Math.round(160 * density) + pinWidth;
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setColor(Color.DKGRAY);
    }

    /**
     * @param progressPercent progress from 0 to 100; values outside are clamped
     */
    public final void draw(int progressPercent, ImageView target) {
        int progress = Math.max(0, Math.min(100, progressPercent));
        // A new bitmap is made on each call: the pin row on top and the track below it.
        Bitmap bitmap = Bitmap.createBitmap(width, pinHeight + trackHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The track runs between the pin's half widths, so the pin never leaves the bitmap.
        float left = pinWidth / 2f;
        float right = width - pinWidth / 2f;
        // In the example above, 50% puts the pin centre at 176 px.
        float x = left + (right - left) * progress / 100f;
        float top = pinHeight;
        float bottom = pinHeight + trackHeight;
        canvas.drawRect(left, top, right, bottom, trackPaint);
        canvas.drawRect(left, top, x, bottom, progressPaint);

        if (pin != null) {
            int pinLeft = Math.round(x - pinWidth / 2f);
            pin.setBounds(pinLeft, 0, pinLeft + pinWidth, pinHeight);
            pin.draw(canvas);
        }
        target.setImageBitmap(bitmap);
    }
}
