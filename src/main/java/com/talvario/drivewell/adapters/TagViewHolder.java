/*
 * Holds the text views of one tag row so TagSummaryAdapter looks them up only once per inflated
 * view.
 */
package com.talvario.drivewell.adapters;

import android.widget.TextView;

final class TagViewHolder {
    TextView mac;
    TextView version;
    TextView battery;
    TextView trips;
    TextView time;
    TextView connections;
    TextView connectionsLabel;
    TextView batteryLabel;
    TextView tripsLabel;
}
