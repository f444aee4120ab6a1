package com.talvario.drivewell.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle per page of the bound ViewPager, centred in a row, with the current page's
 * circle filled. Without snap the filled circle follows the scroll; with snap it jumps when a
 * page is selected.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private int snapPage;
    private float pageOffset;
    private int scrollState;
    private boolean snap;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = getResources().getDisplayMetrics().density;
        this.radius = 3 * density;
        this.pagePaint.setStyle(Paint.Style.FILL);
        this.pagePaint.setColor(0x00000000);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(0xFFDDDDDD);
        this.strokePaint.setStrokeWidth(1 * density);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(0xFFFFFFFF);
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = view;
        this.viewPager.addOnPageChangeListener(this);
        this.currentPage = view.getCurrentItem();
        this.snapPage = this.currentPage;
        this.pageOffset = 0;
        requestLayout();
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getPageCount() {
        return this.viewPager == null || this.viewPager.getAdapter() == null ? 0 : this.viewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getPageCount();
        if (count == 0) {
            return;
        }
        if (this.currentPage >= count) {
            this.currentPage = count - 1;
            this.snapPage = this.currentPage;
        }

        // Circles are 2 * radius wide with one radius of space between them.
        final float spacing = this.radius * 3;
        final float rowWidth = count * 2 * this.radius + (count - 1) * this.radius;
        final float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + this.radius;
        final float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        final float strokeRadius = this.strokePaint.getStrokeWidth() > 0 ? this.radius - this.strokePaint.getStrokeWidth() / 2 : this.radius;
        for (int i = 0; i < count; i++) {
            final float x = left + i * spacing;
            if (this.pagePaint.getAlpha() > 0) {
                canvas.drawCircle(x, centerY, strokeRadius, this.pagePaint);
            }
            if (strokeRadius != this.radius) {
                canvas.drawCircle(x, centerY, this.radius, this.strokePaint);
            }
        }

        float filledX = left + (this.snap ? this.snapPage : this.currentPage) * spacing;
        if (!this.snap) {
            filledX += this.pageOffset * spacing;
        }
        canvas.drawCircle(filledX, centerY, this.radius, this.fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getPageCount();
        final int wantedWidth = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * this.radius + Math.max(0, count - 1) * this.radius + 1);
        final int wantedHeight = (int) (2 * this.radius + getPaddingTop() + getPaddingBottom() + 1);
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.currentPage = position;
        this.pageOffset = positionOffset;
        invalidate();
        if (this.listener != null) {
            this.listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (this.snap || this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
            this.currentPage = position;
            this.snapPage = position;
            invalidate();
        }
        if (this.listener != null) {
            this.listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        this.scrollState = state;
        if (this.listener != null) {
            this.listener.onPageScrollStateChanged(state);
        }
    }
}
