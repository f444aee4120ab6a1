/*
 * Shows the user's badges in a grid and lets the user share one. On resume it asks the user
 * manager for badges and starts a background refresh. Results come back as BadgesResponse events
 * on Otto @Subscribe methods, which rebuild the grid adapter. badgesLoaded records whether a
 * successful or cached list has been shown, so a later failed refresh does not raise a network
 * error dialog over badges already on screen. Badge dialog and share events also arrive by
 * subscription and are reported to analytics.
 */
package com.talvario.drivewell;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import be.fleetanddrivercare.drivingapp.R;

import com.talvario.drivewell.adapters.BadgeListAdapter;
import com.talvario.drivewell.model.types.BadgesResponse;
import com.talvario.drivewell.model.types.Delay;
import com.talvario.drivewell.model.types.MarketingMaterial;
import com.talvario.drivewell.widgets.BadgeDialog;
import com.squareup.otto.Subscribe;

public final class BadgesFragment extends DriveWellFragment {
    /**
     * Replaced by a new adapter on every successful or cached BadgesResponse.
     */
    BadgeListAdapter adapter;
    /**
     * Set once a successful or cached list has been shown and never reset in this class, so after
     * that, errors stay silent for the fragment's lifetime.
     */
    boolean badgesLoaded = false;
    /**
     * Returns a new instance of this fragment.
     */
    public static BadgesFragment newInstance() {
        return new BadgesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutId = R.layout.fragment_badges;
        titleResId = R.string.menu_badges;
        analyticsScreenName = getString(R.string.analytics_achievements);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both this fetch and the background refresh may produce BadgesResponse events, so the
        // grid can be rebuilt more than once per resume.
        appComponent.getUserManager().fetchBadges(Delay.OK, null);
        appComponent.getUserManager().refreshBadgesInBackground();
    }

    @Subscribe
    public void onBadgesChanged(BadgesResponse event) {
        GridView grid = (GridView) fragmentView.findViewById(R.id.grid_view);
        // A cached response counts as usable even when isSuccess is false, so stale badges are
        // shown instead of an error.
        if (event.isSuccess || event.isCached()) {
            // Each event builds the adapter from its own badge list, so badges fetched later show.
            adapter = new BadgeListAdapter(mainActivity, event.badges, mainActivity, appComponent);
            grid.setAdapter(adapter);
            badgesLoaded = true;
        }
        else {
            // An error only shows a dialog while nothing has been displayed yet.
            if (!badgesLoaded) {
                mainActivity.showMessageDialog(R.string.network_error_title, R.string.network_error_body, true);
            }
        }
    }

    @Subscribe
    public void onBadgeClicked(BadgeDialog dialog) {
        // The badge title is appended to the action string, so each badge is tracked as its own
        // action.
        trackButtonPress(getString(R.string.analytics_action_achievements_badgeclick) + dialog.getTitle());
    }

    @Subscribe
    public void onShareClicked(View v) {
        TextView badgeTitleView = (TextView)v.findViewById(R.id.title);
        MarketingMaterial titleMaterial = appComponent.getMarketingManager().getMaterial("SHARE_TITLE_BADGE");
        MarketingMaterial urlMaterial = appComponent.getMarketingManager().getMaterial("SHARE_URL");
        MarketingMaterial textMaterial = appComponent.getMarketingManager().getMaterial("SHARE_TEXT_BADGE");
        // textMaterial.text is used as a format string whose first placeholder receives the title
        // read from the clicked view's R.id.title child.
        String formattedTextMaterial = String.format(textMaterial.text, badgeTitleView.getText().toString());
        mainActivity.shareContent(titleMaterial.text, urlMaterial.text, formattedTextMaterial, v);
        trackButtonPress(getString(R.string.analytics_action_achievements_share));
    }
}
