/*
 * Draws its image clipped to a circle: the circle path is rebuilt whenever the view is resized,
 * and each draw clips the canvas to it before the image view paints, so nothing outside the circle
 * is drawn.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows its picture clipped to the largest circle that fits its content area,
 * used for the profile photo.
 */
public class RoundedImageView extends ImageView {
    private final Path clipPath = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The circle is centred in the area inside the padding, with a radius of half the shorter
        // side; a 120x100 view with 10 padding on each side has a 100x80 content area, centre
        // (60,50) and radius 40.
        final float contentWidth = w - getPaddingLeft() - getPaddingRight();
        final float contentHeight = h - getPaddingTop() - getPaddingBottom();
        // Without the reset, each resize would add another circle to the same path.
        this.clipPath.reset();
        this.clipPath.addCircle(getPaddingLeft() + contentWidth / 2, getPaddingTop() + contentHeight / 2,
                Math.min(contentWidth, contentHeight) / 2, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int saveCount = canvas.save();
        canvas.clipPath(this.clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
