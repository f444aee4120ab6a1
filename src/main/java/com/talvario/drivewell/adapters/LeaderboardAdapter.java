package com.talvario.drivewell.adapters;

import android.view.View;

import com.talvario.drivewell.MainDrawerActivity;
import com.talvario.drivewell.model.types.UserSummary;

/**
 * Binds the dashboard's leaderboard quadrant from the user summary. The quadrant is inflated and
 * added to the dashboard view after the binder is created, so its views are looked up at bind
 * time.
 */
public abstract class LeaderboardAdapter {
    protected final MainDrawerActivity activity;
    /**
     * The dashboard root. The quadrant views are found through it at each update.
     */
    protected final View fragmentView;

    protected LeaderboardAdapter(MainDrawerActivity activity, View fragmentView) {
        this.activity = activity;
        this.fragmentView = fragmentView;
    }

    /**
     * Binds the quadrant; a null summary shows its "no data" state.
     */
    public abstract void update(UserSummary summary);

    /**
     * Subclasses bind in update; this only forwards to it.
     */
    public void setUserSummary(UserSummary summary) {
        update(summary);
    }
}
