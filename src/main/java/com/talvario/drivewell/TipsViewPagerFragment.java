/*
 * Shows driving tips in a ViewPager with a circle page indicator. The pager starts with a single
 * placeholder page. Each resume asks the task store to load tips in the background and to fetch
 * them, and a DrivingTips event on the bus updates the pages. Responses that are neither cached
 * nor successful are logged to analytics with -1 and leave the current pages in place. Other
 * responses log the tip count and install either the tips or a placeholder page.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.adapters.TipsPagerAdapter;
import com.talvario.drivewell.indicator.CirclePageIndicator;
import com.talvario.drivewell.indicator.PageIndicator;
import com.talvario.drivewell.model.ModelHost;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.DrivingTip;
import com.talvario.drivewell.model.types.DrivingTips;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TipsViewPagerFragment
extends DriveWellFragment {
    TipsPagerAdapter tipsAdapter;
    ViewPager pager;
    PageIndicator indicator;
    /**
     * Service host taken from the activity; onResume reaches the task store through it.
     */
    protected ModelHost services;
    public static String TAG = "TipsViewPagerFragment";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.layoutId = R.layout.simple_circles;
        this.titleResId = R.string.menu_driving_tips;
        this.analyticsScreenName = this.getString(R.string.analytics_tips);
    }

    public static TipsViewPagerFragment newInstance() {
        return new TipsViewPagerFragment();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.services = this.mainActivity.getServiceLifecycle();
        // Placeholder page, so the pager has content before any DrivingTips event arrives.
        DrivingTip tip = new DrivingTip(this.getString(R.string.body_no_tips), "0");
        DrivingTips tips = new DrivingTips(Arrays.asList(tip));
        this.tipsAdapter = new TipsPagerAdapter(this.mainActivity.getSupportFragmentManager(), tips);
        this.pager = (ViewPager) this.mainActivity.findViewById(R.id.pager);
        this.pager.setAdapter(this.tipsAdapter);
        CirclePageIndicator circleIndicator = (CirclePageIndicator) this.mainActivity.findViewById(R.id.indicator);
        this.indicator = circleIndicator;
        circleIndicator.setViewPager(this.pager);
        // The page-change listener is set on the indicator after the indicator is bound to the
        // pager.
        circleIndicator.setOnPageChangeListener(new TipsPageChangeListener(this));
        circleIndicator.setSnap(true);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Both calls run on every resume, with Delay.OK and a null second argument for the fetch.
        this.services.getTaskStore().loadDrivingTipsInBackground();
        this.services.getTaskStore().fetchDrivingTips(Delay.OK, null);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Subscribe
    public final void onTipsChanged(DrivingTips tips) {
        DrivingTips tips2;
        // Example: isCached false and isSuccess false logs -1 and changes nothing on screen. A
        // cached or a successful response takes the else branch.
        if(!tips.isCached() && !tips.isSuccess) {
            this.trackActionResultWithValue(this.getString(R.string.analytics_response_tips_tipsreceived), -1);
        }
        else {
            this.trackActionResultWithValue(this.getString(R.string.analytics_response_tips_tipsreceived), tips.size());
            // Show a single placeholder page when there are no tips
            if(tips == null || tips.tips == null || tips.tips.size() == 0) {
                List<DrivingTip> tipsList = new ArrayList<DrivingTip>();
                tipsList.add(new DrivingTip(this.getString(R.string.body_no_tips), "0"));
                tips2 = new DrivingTips(tipsList);
            }
            else {
                tips2 = tips;
            }
            for(DrivingTip tip : tips2.tips) {
                DrivingTip.DrivingTipType type = tip.getTipType();
            }
            // After the adapter's tips change, the indicator is looked up again and rebound to the
            // pager with snapping on.
            this.tipsAdapter.setTips(tips2);
            CirclePageIndicator circleIndicator = (CirclePageIndicator) this.mainActivity.findViewById(R.id.indicator);
            this.indicator = circleIndicator;
            circleIndicator.setViewPager(this.pager);
            circleIndicator.setSnap(true);
        }
    }
}
