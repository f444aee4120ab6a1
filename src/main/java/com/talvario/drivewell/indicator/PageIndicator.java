package com.talvario.drivewell.indicator;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a ViewPager is current. It listens to the pager itself, and
 * passes the pager's page callbacks on to the listener given with setOnPageChangeListener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Binds the indicator to the pager, whose adapter must already be set. May be called again,
     * for example after the adapter's page count changed.
     */
    void setViewPager(ViewPager view);

    /**
     * The listener that receives the pager's page callbacks through this indicator.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
