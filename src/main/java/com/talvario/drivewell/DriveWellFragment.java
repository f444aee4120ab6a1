/*
 * Base for the app's screens. When the activity is created, it caches the main activity and its
 * analytics tracker and reports a screen view under analyticsScreenName. From then on, every
 * button, action and timing event goes through the main activity's tracking methods. onResume
 * marks the fragment as current and stamps the time, and onPause sends the time spent on screen,
 * so all tracking depends on onActivityCreated having run first.
 */
package com.talvario.drivewell;

import android.os.Bundle;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.ui.abstractdrawerapp.AbstractFragment;

/**
 * Base class for the app's fragments. Includes methods/fields that are common to all, such as a reference
 * to the main activity and analytics tracking.
 */
public abstract class DriveWellFragment extends AbstractFragment {

    protected MainDrawerActivity mainActivity;
    protected com.google.android.gms.analytics.Tracker analyticsTracker;

    // Log tag of derived classes
    String logTag = "DwFragment";

    // screen name reported to analytics
    public String analyticsScreenName;

    protected boolean toolbarVisible = false;

    protected boolean showsHomeAsUp = false;

    private boolean centerToolbarTitle;

    protected long resumeTimeMillis;


    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // The host must be a MainDrawerActivity, or this cast throws ClassCastException.
        // Subclasses must set analyticsScreenName before this runs, because it is sent here and is
        // the category of every later event.
        mainActivity = (MainDrawerActivity) getActivity();
        analyticsTracker = mainActivity.getAnalyticsTracker();

        analyticsTracker.setScreenName(analyticsScreenName);
        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        // With this preference on, the local dispatch period drops to 1 second, so hits leave the
        // device almost at once.
        if (appComponent.getPreferences().getBoolean("PREF_FAST_ANALYTIC_REPORTING", false)) {
            com.google.android.gms.analytics.GoogleAnalytics.getInstance(mainActivity).setLocalDispatchPeriod(1);
        }

        centerToolbarTitle = getResources().getBoolean(R.bool.center_toolbar_title);

    }


    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setCurrentFragment(this);


        // This stamp is read in onPause. For example, resumed at 10000 ms and paused at 13500 ms
        // sends a 3500 ms timing.
        resumeTimeMillis = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        super.onPause();
        sendTiming(System.currentTimeMillis() - resumeTimeMillis,
                getString(R.string.analytics_screen_view_time));


    }


    public boolean allowsBackNavigation() {
        return false;
    }

    public final void trackButtonPress(String action) {
        // Button presses are filed under the screen name with value 0.
        trackButtonPressWithLabel(analyticsScreenName, action, 0);
    }

    protected final void trackButtonPressWithValue(String action, int value) {
        trackButtonPressWithLabel(analyticsScreenName, action, value);
    }

    public final void trackButtonPressWithLabel(String category, String action, int value) {
        // getString needs the fragment attached to an activity, so events from a detached fragment
        // are dropped instead of throwing.
        if (!isAdded())
            return;
        sendEvent(category, action,
                getString(R.string.analytics_actionlabel_button_press), value);
    }

    /**
     * Reports that an action was started.
     */
    protected final void trackActionStarted(String action) {
        if (!isAdded())
            return;
        // Started and result events share sendActionResult and differ only in the label string.
        sendActionResult(action,
                getString(R.string.analytics_actionlabel_action), 0 /* value */);
    }

    protected final void trackActionResult(String action) {
        if (!isAdded())
            return;
        sendActionResult(action,
                getString(R.string.analytics_action_result), 0 /* value */);
    }

    public final void trackActionResultWithLabel(String category, String action, int value) {
        if (!isAdded())
            return;
        sendActionResult(action,
                getString(R.string.analytics_action_result), value);
    }

    protected final void trackActionResultWithValue(String action, int value) {
        if (!isAdded())
            return;
        sendActionResult(action,
                getString(R.string.analytics_action_result), value);
    }

    private void sendActionResult(String action, String actionLabel, int resultValue) {
        String category = analyticsScreenName;

        sendEvent(category, action, actionLabel, resultValue);
    }


    private void sendEvent(String category, String action, String actionLabel,
                           int actionValue) {
        mainActivity.trackEvent(category,
                action,
                actionLabel,
                actionValue);
    }


    private void sendTiming(long millis, String label) {
        mainActivity.trackTiming(analyticsScreenName, millis, label);
    }

}
