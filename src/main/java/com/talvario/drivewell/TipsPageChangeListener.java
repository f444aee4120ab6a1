/*
 * Sends a tips-pager page scroll to analytics, labelled with the page's title and tagged with its
 * index. Page selection and scroll-state changes are ignored.
 */
package com.talvario.drivewell;

import be.fleetanddrivercare.drivingapp.R;

final class TipsPageChangeListener
implements android.support.v4.view.ViewPager.OnPageChangeListener {
    final TipsViewPagerFragment fragment;

    TipsPageChangeListener(TipsViewPagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPageSelected(int value) {
    }

    @Override
    public final void onPageScrolled(int position, float offSet, int offsetPixels) {
        // ViewPager calls onPageScrolled repeatedly during a swipe, so one swipe can log several
        // events for the same position.
        this.fragment.trackButtonPressWithValue(this.fragment.getString(R.string.analytics_action_tips_tipview) + this.fragment.tipsAdapter.getPageTitle(position), position);
    }

    @Override
    public final void onPageScrollStateChanged(int value) {
    }
}
