/*
 * Push message service that gives the parent class its notification helper and turns a message's
 * target view into a fragment tag. Lookup runs in order: null input returns null, and a key the
 * deep-link resolver already knows is returned unchanged. Next comes a deep-link target the
 * resolver can map, then a fixed table of names, and finally null.
 */
package com.talvario.drivewell;

import android.content.Context;

import com.talvario.drivewell.model.push.NotificationHelper;
import com.talvario.drivewell.model.push.PushMessageIntentService;

/**
 * <p>Handles push messages and maps their target view to a fragment tag</p>
 *
 * */
public class ScreenRouter extends PushMessageIntentService {
    @Override
    public NotificationHelper createNotifier(Context context) {
        return new NotificationConfig(context);
    }

    /**
     * <p>Map the target view to the corresponding fragment tag, or null if
     * it is unknown</p>
     * */
    @Override
    public final String mapTargetView(String targetView) {
        if (targetView == null)
            return null;

        // A new resolver is built from the application on every call.
        DeepLinkResolver routeDestinationMapper = new DeepLinkResolver(getApplication());
        if (routeDestinationMapper.isTargetViewKey(targetView))
            return targetView;

        if (routeDestinationMapper.hasDeepLinkTarget(targetView))
            return routeDestinationMapper.getDeepLinkTag(targetView);

        // Matching is case-sensitive: "DASHBOARD" gives "DashboardFragment", but "dashboard" falls
        // through to null unless the resolver matched it. ADD_FRIENDS and ADD_FRIENDS_NEW both
        // lead to the same tag.
        if (targetView.equals("DASHBOARD"))
            return "DashboardFragment";
        if (targetView.equals("TRIP_LIST"))
            return TripListFragment.TAG;
        if (targetView.equals("LEADERBOARD"))
            return "LeaderboardFragment";
        if (targetView.equals("ADD_FRIENDS"))
            return "InviteFriendsFragment";
        if (targetView.equals("ADD_FRIENDS_NEW"))
            return "InviteFriendsFragment";


        if (targetView.equals("PROFILE"))
            return "ProfileFragment";
        if (targetView.equals("SETTINGS"))
            return "SettingsFragment";
        if (targetView.equals("ACHIEVEMENTS"))
            return "BadgesFragment";


        return null;
    }

}
