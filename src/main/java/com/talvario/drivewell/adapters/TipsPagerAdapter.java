package com.talvario.drivewell.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.indicator.TipIndicatorFragment;
import com.talvario.drivewell.model.types.DrivingTip.DrivingTipType;
import com.talvario.drivewell.model.types.DrivingTips;

/**
 * Pager adapter building one tip fragment per driving tip.
 */
public final class TipsPagerAdapter extends FragmentStatePagerAdapter {
    
    public static String TAG = "TipsViewPagerFragmentAdapter";
    
    /**
     * Page titles cycle through these four strings by position.
     */
    protected static final String[] PLACEHOLDER_TITLES = {"This", "Is",
            "A", "Test"};

    // Tip title top
    protected static final int[] topTitleIds = {
            R.string.top_title_no_tips,
            R.string.top_title_tip_1,
            R.string.top_title_tip_2,
            R.string.top_title_tip_3,
            R.string.top_title_tip_4,
            R.string.top_title_tip_5,
            R.string.top_title_tip_6,
            R.string.top_title_tip_7,
            R.string.top_title_tip_8,
            R.string.top_title_tip_9,
            R.string.top_title_tip_10
    };

    // Main tip title
    protected static final int[] mainTitleIds = {
            R.string.main_title_no_tips,
            R.string.main_title_tip_1,
            R.string.main_title_tip_2,
            R.string.main_title_tip_3,
            R.string.main_title_tip_4,
            R.string.main_title_tip_5,
            R.string.main_title_tip_6,
            R.string.main_title_tip_7,
            R.string.main_title_tip_8,
            R.string.main_title_tip_9,
            R.string.main_title_tip_10
    };

    // Tip background images, indexed by tip type
    protected static final int[] tipImageIds = {
            R.drawable.tip_image_night, // no tip
            R.drawable.tip_image_phone_use,
            R.drawable.tip_image_braking,
            R.drawable.tip_image_cornering,
            R.drawable.tip_image_accel,
            R.drawable.tip_image_speeding,
            R.drawable.tip_image_night,
            R.drawable.tip_image_night,
            R.drawable.tip_image_night,
            R.drawable.tip_image_night,
            R.drawable.tip_image_night,
    };

    /**
     * Both title arrays are indexed by tip type position, with slot 0 for no tip.
     */
    protected int topTitleCount = topTitleIds.length;

    DrivingTips tips;

    
    /**
     * Create a new {@link android.support.v4.view.ViewPager} adapter that provides the fragments
     * to display for each page.
     * 
     * @param fm fragment manager
     * @param tips the tips to display
     */
    public TipsPagerAdapter(FragmentManager fm, DrivingTips tips) {
        super(fm);

        this.tips = tips;
    }

    public final void setTips(DrivingTips tips) {
        this.tips = tips;
        // Notifies the pager that data changed; since every item reports position none, all pages
        // are rebuilt.
        this.notifyDataSetChanged();
    }

    @Override
    public final Fragment getItem(int position) {
        // Positions at or beyond the tip count return null instead of a fragment.
        if (position < getCount()) {
            DrivingTipType drivingTipType = tips.tips.get(position).getTipType();
            String drivingTipText = tips.tips.get(position).tipText;

            // The top title is looked up by tip type position; a NONE tip always uses slot 0.
            int titlePos = drivingTipType == DrivingTipType.NONE ? 0 : drivingTipType.getPos();
            // Images and main titles are looked up by tip type position, so both arrays must cover
            // every type position.
            int tipImageId = tipImageIds[drivingTipType.getPos()];

            return TipIndicatorFragment.newInstance(
                    topTitleIds[titlePos], // Top title (top bar)
                    tipImageId, // Background picture
                    mainTitleIds[drivingTipType.getPos()], // Main title (center bar)
                    drivingTipText); // driving tip
        } else {
            return null;
        }
    }


    @Override
    public final int getCount() {
        // Number of tips to be displayed
        return this.tips.size();
    }

    
    
    /**
     * Returning position none (-2) makes the pager drop and recreate every page when notified.
     */
    @Override
    public final int getItemPosition(Object object) {
        // position none: pages are always recreated
        return -2;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return PLACEHOLDER_TITLES[position % PLACEHOLDER_TITLES.length];
    }

}
