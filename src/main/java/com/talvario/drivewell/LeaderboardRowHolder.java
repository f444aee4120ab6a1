/*
 * Caches one leaderboard row's text views so LeaderboardAdapter looks them up once per inflated
 * row.
 */
package com.talvario.drivewell;

import android.widget.TextView;

final class LeaderboardRowHolder {
    TextView rankView;
    TextView nameView;
    TextView scoreView;
    TextView stateView;
    TextView distanceView;
    TextView descriptionView;
    TextView mileageBarrierView;
}
