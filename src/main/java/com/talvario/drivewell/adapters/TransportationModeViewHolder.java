/*
 * Caches the title and icon views of one transportation mode row.
 */
package com.talvario.drivewell.adapters;

import android.widget.ImageView;
import android.widget.TextView;

final class TransportationModeViewHolder {
	TextView title;
	ImageView icon;
}
