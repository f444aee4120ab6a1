/*
 * Pairs two parallel string-array resources by index into an ordered map from lowercased value to
 * fragment tag. Callers check a notification with hasDeepLinkTarget and then fetch its tag.
 * Lookups use the string unchanged, so only lowercase input can match.
 */
package com.talvario.drivewell;

import android.content.Context;

import be.fleetanddrivercare.drivingapp.R;

import java.util.LinkedHashMap;

/*
 * This class resolves deep link targets received to their corresponding fragments
 */
public final class DeepLinkResolver {
    protected LinkedHashMap<String, String> deepLinkMap;
    protected Context context;

    public DeepLinkResolver(Context context) {
        String[] possibleVals = context.getResources().getStringArray(R.array.deepLinkPossibleVals);
        String[] tags = context.getResources().getStringArray(R.array.deepLinkTags);
        deepLinkMap = new LinkedHashMap<>();
        // Allow non equal length arrays, use shortest length.
        for (int i = 0; i < Math.min(possibleVals.length, tags.length); i++) {
            // If two values match after lowercasing, the later tag replaces the earlier one. The
            // entry keeps its first position in the map.
            deepLinkMap.put(possibleVals[i].toLowerCase(), tags[i]);
        }
        this.context = context;
    }

    public final boolean isTargetViewKey(String notification) {
        // The prefix check is case-sensitive, so "target_view_home" returns false. Null returns
        // false instead of throwing.
        return notification != null && notification.startsWith("TARGET_VIEW_");
    }

    public final boolean hasDeepLinkTarget(String notification) {
        return deepLinkMap.containsKey(notification);
    }

    public final String getDeepLinkTag(String notification) {
        return deepLinkMap.get(notification);
    }
}
