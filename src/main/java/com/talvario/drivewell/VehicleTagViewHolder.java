/*
 * Caches the child views of one tag list row so VehicleTagAdapter.getView can rebind a recycled
 * row without searching its views again.
 */
package com.talvario.drivewell;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

final class VehicleTagViewHolder
{
    TextView macText;
    TextView vehicleText;
    TextView linkButton;
    ImageView connectedIcon;
    ProgressBar linkProgress;
}
