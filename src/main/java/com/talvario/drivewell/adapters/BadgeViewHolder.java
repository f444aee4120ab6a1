/*
 * Caches one badge row's subviews so BadgeListAdapter looks them up once per inflated row.
 */
package com.talvario.drivewell.adapters;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

final class BadgeViewHolder {
    ImageView badgeImage;
    TextView titleView;
    ImageView progressImage;
    ProgressBar progressBar;
}
